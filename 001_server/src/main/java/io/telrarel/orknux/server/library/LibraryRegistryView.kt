package io.telrarel.orknux.server.library

/** The registry package a library was made from. */
data class LibraryRegistryView(val registry: String, val packageName: String, val version: String?)

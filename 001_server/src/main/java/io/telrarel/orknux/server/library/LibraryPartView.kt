package io.telrarel.orknux.server.library

/** One package bundled into a library. */
data class LibraryPartView(val name: String, val version: String)

package io.telrarel.orknux.workflow.script

/** A library a plugin bundle carries: its [path] in the bundle and its JavaScript. */
data class PluginLibraryFile(val path: String, val source: String)

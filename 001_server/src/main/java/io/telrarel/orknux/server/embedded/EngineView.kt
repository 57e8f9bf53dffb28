package io.telrarel.orknux.server.embedded

/** Name, title and description of an embedded engine. */
data class EngineView(val name: String, val title: String, val description: String)

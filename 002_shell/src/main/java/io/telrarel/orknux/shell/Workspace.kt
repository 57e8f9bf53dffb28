package io.telrarel.orknux.shell

/**
 * A workspace, known by its [id] and [name], with an optional [commandMarker].
 */
data class Workspace(val id: String, val name: String, val commandMarker: String?)

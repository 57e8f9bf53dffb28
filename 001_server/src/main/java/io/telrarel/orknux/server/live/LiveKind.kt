package io.telrarel.orknux.server.live

/** What a live room is about; [path] names the kind in the URLs of its streams. */
enum class LiveKind(val path: String) {
    DIAGRAM("diagrams"),
    DOCUMENT("documents"),
    WIREFRAME("wireframes"),
    SHEET("sheets"),
    WORKFLOW("workflows"),
    ;

    companion object {
        /** The kind a path names, or null. */
        fun of(path: String): LiveKind? = entries.find { it.path == path }
    }
}

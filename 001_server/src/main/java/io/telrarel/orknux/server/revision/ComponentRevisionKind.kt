// PLACEHOLDER until ComponentRevisionRecorder.kt joins the build
package io.telrarel.orknux.server.revision

/** What a revision is of. */
enum class ComponentRevisionKind {
    DIAGRAM,
    AGENT,
}

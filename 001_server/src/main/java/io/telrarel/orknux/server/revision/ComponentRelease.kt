package io.telrarel.orknux.server.revision

/**
 * When a component's state becomes a revision: on each save, or only when it is published
 * (workflows, whose publications are their history).
 */
enum class ComponentRelease {
    SAVE,
    /**
     * Kinds released this way have no ComponentRevision rows; see ComponentRevisionKind.stored.
     */
    PUBLISH,
}

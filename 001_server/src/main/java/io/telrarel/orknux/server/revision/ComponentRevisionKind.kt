package io.telrarel.orknux.server.revision

/**
 * What a revision is of, and how its history is kept: [release] says when one is recorded,
 * [keptByCount] whether the recorder prunes it to a tuned number of versions rather than by age.
 */
enum class ComponentRevisionKind(val release: ComponentRelease, val keptByCount: Boolean = false) {
    AGENT(ComponentRelease.SAVE),
    TOOL(ComponentRelease.SAVE),
    SKILL(ComponentRelease.SAVE),
    FUNCTION(ComponentRelease.SAVE),
    /**
     * Documents and diagrams are pruned to a count of versions; the others by age.
     */
    DOCUMENT(ComponentRelease.SAVE, keptByCount = true),
    DIAGRAM(ComponentRelease.SAVE, keptByCount = true),
    /**
     * Recorded only on publish, so never stored as ComponentRevision rows.
     */
    WORKFLOW(ComponentRelease.PUBLISH),
    ;

    /** Whether its revisions are rows of [ComponentRevision]; publications live in their own table. */
    val stored: Boolean
        get() = release == ComponentRelease.SAVE
}

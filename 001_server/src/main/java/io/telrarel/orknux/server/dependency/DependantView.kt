package io.telrarel.orknux.server.dependency

/** A [Dependant] as the pages show it. */
data class DependantView(
    val kind: DependencyKind,
    val id: Long,
    val name: String,
    val published: Boolean,
    val section: String?,
) {
    /**
     * The workspace id is dropped here, so a page sees the kind, id, name, part and published flag
     * but not the workspace.
     */
    constructor(held: Dependant) : this(held.kind, held.id, held.name, held.published, held.section)
}

package io.telrarel.orknux.server.dependency

/**
 * One thing that points at a component: of [kind], in [workspaceId]; [section] names the part of
 * it that does (a workflow's node), and [published] whether that part is in its published version.
 */
data class Dependant(
    val kind: DependencyKind,
    val id: Long,
    val name: String,
    val published: Boolean = false,
    val section: String? = null,
    val workspaceId: Long,
)

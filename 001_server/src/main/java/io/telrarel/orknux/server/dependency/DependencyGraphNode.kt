package io.telrarel.orknux.server.dependency

/**
 * One node of a dependency graph: an object of some [DependencyKind], identified by [id].
 */
data class DependencyGraphNode(
    val kind: DependencyKind,
    val id: Long,
    val name: String,
    val published: Boolean = false,
    val section: String? = null,
) {
    /** Identity ("OBJECT:5", or "OBJECT:5:section") used for edges and lookups. */
    val key: String get() = listOfNotNull(kind.name, id.toString(), section).joinToString(":")
}

/*
 * Immutable value holding a memory's id, catalog id, title and content, plus creation and
 * last-modification times and authors as strings.
 */
package io.telrarel.orknux.server.memory

data class MemoryView(
    val id: Long,
    val catalogId: Long,
    val title: String,
    val content: String,
    val createdAt: String,
    val createdBy: String,
    val lastModifiedAt: String,
    val lastModifiedBy: String,
)

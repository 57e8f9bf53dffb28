/*
 * Carries a memory's new title and content; catalogId is null unless supplied.
 */
package io.telrarel.orknux.server.memory

data class UpdateMemoryInput(
    val title: String,
    val content: String,
    val catalogId: Long? = null,
)

package io.telrarel.orknux.server.trigger

/** A page of a workspace's triggers with its paging numbers. */
data class TriggerPage(
    val content: List<TriggerView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
)

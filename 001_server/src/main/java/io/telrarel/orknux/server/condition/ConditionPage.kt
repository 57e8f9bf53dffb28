package io.telrarel.orknux.server.condition

/** A page of a workspace's conditions with its paging numbers. */
data class ConditionPage(
    val content: List<ConditionView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
)

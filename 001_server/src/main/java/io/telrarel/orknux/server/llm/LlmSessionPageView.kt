package io.telrarel.orknux.server.llm

/** Paged sessions list: the current page's rows plus the total number of matching sessions. */
data class LlmSessionPageView(
    val totalElements: Int,
    val content: List<LlmSessionView>,
)

package io.telrarel.orknux.server.llm

/** One page of a session's transcript, and whether another follows. */
data class LlmSessionEventPageView(
    val content: List<LlmSessionEventView>,
    val hasNext: Boolean,
)

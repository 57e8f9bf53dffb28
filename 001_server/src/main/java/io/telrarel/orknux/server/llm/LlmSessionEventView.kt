package io.telrarel.orknux.server.llm

/** One transcript line as the shell and the web read it; [at] is ISO-8601. */
data class LlmSessionEventView(
    val id: Long,
    val at: String,
    val kind: LlmSessionEventKind,
    val actor: String,
    val content: String?,
    val result: String?,
    val millis: Long?,
    val unfinished: Boolean,
)

package io.telrarel.orknux.server.action

/** The outcome of running a function. */
data class FunctionRunView(
    val ok: Boolean,
    val returned: String?,
    val error: String?,
    val durationMillis: Int,
    val settled: Boolean,
    val grants: List<String>,
)

package io.telrarel.orknux.server.embedded

/** One rule as written. */
data class HttpToolRuleInput(
    val url: String,
    val methods: List<String>,
)

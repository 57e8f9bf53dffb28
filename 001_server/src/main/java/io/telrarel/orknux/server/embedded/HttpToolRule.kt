package io.telrarel.orknux.server.embedded

/** One URL and the methods it may be reached with. */
data class HttpToolRule(
    val url: String,
    val methods: List<String>,
)

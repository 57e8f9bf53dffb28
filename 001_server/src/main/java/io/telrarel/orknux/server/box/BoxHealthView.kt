package io.telrarel.orknux.server.box

/** Health of an already-registered box, with an optional detail. */
data class BoxHealthView(
    val status: BoxHealthStatus,
    val detail: String?,
)

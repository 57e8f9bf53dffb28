package io.telrarel.orknux.server.plugin

/** A page of offered recommendations with a cursor to the next page and the total count. */
data class OfferedIntegrationPage(
    val items: List<OfferedRecommendation>,
    val next: String?,
    val total: Int,
)

package io.telrarel.orknux.server.integration

/**
 * One page of the marketplace's recommendations for a workspace; [configured] is false when no
 * marketplace is set up or it did not answer, and then the page is empty.
 */
data class IntegrationRecommendations(
    val configured: Boolean,
    val items: List<IntegrationRecommendation>,
    val next: String?,
    val total: Int,
)

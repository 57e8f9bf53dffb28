/*
 * Immutable value pairing an offered integration with an optional reason and an installed flag.
 */
package io.telrarel.orknux.server.plugin

data class OfferedRecommendation(
    val integration: OfferedIntegration,
    val reason: String?,
    val installed: Boolean,
)

package io.telrarel.orknux.server.model

/**
 * A model's throttle rates, all nullable. `acceptRetryAfter` is whether a provider's
 * `Retry-After` is accepted.
 */
data class ModelThrottleArgs(
    val throttleTokensPerSecond: Double? = null,
    val throttleRequestsPerSecond: Double? = null,
    val acceptRetryAfter: Boolean? = null,
)

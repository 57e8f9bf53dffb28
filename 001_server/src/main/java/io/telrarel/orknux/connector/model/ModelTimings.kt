package io.telrarel.orknux.connector.model

/**
 * The timings a provider reports for one call, as llama.cpp does: the prompt's tokens, how long
 * reading them took and at what rate, and the same for the tokens generated. Providers that
 * report none give no timings at all.
 */
data class ModelTimings(
    val promptTokens: Long?,
    val promptMillis: Double?,
    val promptPerSecond: Double?,
    val generatedTokens: Long?,
    val generatedMillis: Double?,
    val generatedPerSecond: Double?,
)

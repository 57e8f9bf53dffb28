/*
 * Flattens a stored SessionModelCall into a plain data class for the wire, passing the nullable
 * timing fields through unchanged and renaming the two per-second rates to promptTokensPerSecond
 * and generatedTokensPerSecond.
 */
package io.telrarel.orknux.server.llm

/** Wire view of one model call. */
data class SessionModelCallView(
    val id: Long,
    val at: String,
    val modelId: Long,
    val inputTokens: Long,
    val cachedInputTokens: Long,
    val outputTokens: Long,
    val millis: Long,
    val promptTokens: Long?,
    val promptMillis: Double?,
    val promptTokensPerSecond: Double?,
    val generatedTokens: Long?,
    val generatedMillis: Double?,
    val generatedTokensPerSecond: Double?
) {
    /**
     * A call not yet persisted has a null id and shows as 0 here, and at becomes
     * OffsetDateTime.toString text that keeps its offset.
     */
    constructor(call: SessionModelCall) : this(
        id = call.id ?: 0,
        at = call.at.toString(),
        modelId = call.modelId,
        inputTokens = call.inputTokens,
        cachedInputTokens = call.cachedInputTokens,
        outputTokens = call.outputTokens,
        millis = call.millis,
        promptTokens = call.promptTokens,
        promptMillis = call.promptMillis,
        promptTokensPerSecond = call.promptPerSecond,
        generatedTokens = call.generatedTokens,
        generatedMillis = call.generatedMillis,
        generatedTokensPerSecond = call.generatedPerSecond
    )
}

package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ModelTimings
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One LLM model invocation. Three families of fields per call:
 *   - TOKENS (required) -- input, cached input and output token counts.
 *   - WALL TIME (required) -- the call's duration in milliseconds.
 *   - TIMINGS (nullable) -- the engine's own prompt/generation timings, present only when the engine
 *     reported them; otherwise left as nulls.
 */
@Entity
@Table(name = "session_model_call")
class SessionModelCall(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    @Column(name = "model_id", nullable = false)
    val modelId: Long,

    @Column(nullable = false)
    val at: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "input_tokens", nullable = false)
    val inputTokens: Long,

    @Column(name = "cached_input_tokens", nullable = false)
    val cachedInputTokens: Long,

    @Column(name = "output_tokens", nullable = false)
    val outputTokens: Long,

    @Column(nullable = false)
    val millis: Long,

    @Column(name = "prompt_tokens")
    val promptTokens: Long? = null,

    @Column(name = "prompt_millis")
    val promptMillis: Double? = null,

    @Column(name = "prompt_per_second")
    val promptPerSecond: Double? = null,

    @Column(name = "generated_tokens")
    val generatedTokens: Long? = null,

    @Column(name = "generated_millis")
    val generatedMillis: Double? = null,

    @Column(name = "generated_per_second")
    val generatedPerSecond: Double? = null
) {
    /** Records a call at the current moment; the timing columns stay null when [timings] is null. */
    constructor(
        sessionId: Long,
        modelId: Long,
        inputTokens: Long,
        cachedInputTokens: Long,
        outputTokens: Long,
        millis: Long,
        timings: ModelTimings?
    ) : this(
        sessionId = sessionId,
        modelId = modelId,
        inputTokens = inputTokens,
        cachedInputTokens = cachedInputTokens,
        outputTokens = outputTokens,
        millis = millis,
        promptTokens = timings?.promptTokens,
        promptMillis = timings?.promptMillis,
        promptPerSecond = timings?.promptPerSecond,
        generatedTokens = timings?.generatedTokens,
        generatedMillis = timings?.generatedMillis,
        generatedPerSecond = timings?.generatedPerSecond
    )
}

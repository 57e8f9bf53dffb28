package io.telrarel.orknux.server.llm

/**
 * One point on the trend: the start of its bucket plus the speed over the calls in it, with the
 * speed's fields exposed directly (delegating to [ModelSpeedView]).
 */
class ModelSpeedPointView(
    /** Bucket start in local time, `yyyy-MM-dd'T'HH:mm` — the slot's start at the bucket's granularity. */
    val at: String,
    private val speed: ModelSpeedView,
) {
    /**
     * These read through to the wrapped speed, so the point carries no separate copy of its
     * figures.
     */
    val calls: Int get() = speed.calls
    val promptTokensPerSecond: Double? get() = speed.promptTokensPerSecond
    val generatedTokensPerSecond: Double? get() = speed.generatedTokensPerSecond
}

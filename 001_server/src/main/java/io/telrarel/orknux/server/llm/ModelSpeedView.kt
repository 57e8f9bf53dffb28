/*
 * Sums token counts and elapsed milliseconds over model calls and turns them into prompt and
 * generation rates in tokens per second. It is built from a list of SessionModelCall through over,
 * or from an already summed row through ofSums; both return null when no call counts.
 */
package io.telrarel.orknux.server.llm

data class ModelSpeedView(
    val calls: Int,
    val promptTokens: Long,
    val promptMillis: Double,
    val generatedTokens: Long,
    val generatedMillis: Double,
) {
    val promptTokensPerSecond: Double? get() = perSecond(promptTokens, promptMillis)
    val generatedTokensPerSecond: Double? get() = perSecond(generatedTokens, generatedMillis)

    companion object {
        // Scales milliseconds to seconds: 500 tokens in 250.0 ms gives 2000.0, while zero or
        // negative time gives null instead of dividing.
        private fun perSecond(tokens: Long, millis: Double): Double? =
            if (millis > 0.0) tokens * 1000.0 / millis else null

        fun over(calls: List<SessionModelCall>): ModelSpeedView? {
            // Calls without prompt tokens are dropped; in the rest, a missing time or generated
            // count adds zero.
            val timed = calls.filter { it.promptTokens != null }
            if (timed.isEmpty()) return null
            return ModelSpeedView(
                calls = timed.size,
                promptTokens = timed.sumOf { it.promptTokens ?: 0L },
                promptMillis = timed.sumOf { it.promptMillis ?: 0.0 },
                generatedTokens = timed.sumOf { it.generatedTokens ?: 0L },
                generatedMillis = timed.sumOf { it.generatedMillis ?: 0.0 },
            )
        }

        /** Builds a view from a row of sums: prompt tokens, prompt millis, generated tokens, generated millis, count. */
        fun ofSums(row: Array<Any?>?): ModelSpeedView? {
            row ?: return null
            // The count sits at index 4, after the four sums; null or zero means no calls.
            val calls = (row[4] as Number?)?.toInt() ?: 0
            if (calls == 0) return null
            return ModelSpeedView(
                calls,
                (row[0] as Number?)?.toLong() ?: 0L,
                (row[1] as Number?)?.toDouble() ?: 0.0,
                (row[2] as Number?)?.toLong() ?: 0L,
                (row[3] as Number?)?.toDouble() ?: 0.0,
            )
        }
    }
}

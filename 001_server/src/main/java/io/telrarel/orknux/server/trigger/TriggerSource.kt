package io.telrarel.orknux.server.trigger

/**
 * Resolved trigger source for a run.
 *
 * The string form is `"cron" | "webhook" | "connection:<id>"`, mapped to
 * [TriggerType.SCHEDULED], [TriggerType.WEBHOOK] and
 * [TriggerType.INCOMING_CONNECTION] respectively.
 */
data class TriggerSource(
    val type: TriggerType?,
    /** Connection id for [TriggerType.INCOMING_CONNECTION]; -1 when it could not be parsed or the source is unknown. */
    val connectionId: Long?,
) {
    companion object {
        const val CRON: String = "cron"
        const val WEBHOOK: String = "webhook"
        const val CONNECTION: String = "connection:"

        /** Parses the string identifier. Returns null on null or blank input. */
        fun parse(value: String?): TriggerSource? {
            // Trimming first means " cron " matches, and whitespace-only input returns null rather
            // than an unknown source.
            val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Matches are exact and case-sensitive; "Cron" falls to the unknown branch with a null
            // type.
            return when {
                v == CRON -> TriggerSource(TriggerType.SCHEDULED, null)
                v == WEBHOOK -> TriggerSource(TriggerType.WEBHOOK, null)
                // The prefix must be followed by a whole Long; "connection:" alone or
                // "connection:abc" yields -1, not null, so the type still resolves.
                v.startsWith(CONNECTION) -> TriggerSource(
                    TriggerType.INCOMING_CONNECTION,
                    v.removePrefix(CONNECTION).toLongOrNull() ?: -1L,
                )
                else -> TriggerSource(null, -1L)
            }
        }
    }
}

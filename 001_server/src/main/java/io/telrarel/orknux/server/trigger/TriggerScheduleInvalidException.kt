package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A schedule that cannot be read, or a timezone that does not exist. */
class TriggerScheduleInvalidException(val cron: String) : RuntimeException("\"$cron\" is no cron schedule (minute hour day month weekday) in a known timezone"), Refusal {
    /**
     * The cron may carry a zone in parentheses, as TriggerAPI appends it.
     */
    override val arguments: Map<String, Any?> get() = mapOf("cron" to cron)
}

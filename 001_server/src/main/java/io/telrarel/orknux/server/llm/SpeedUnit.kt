package io.telrarel.orknux.server.llm

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** Granularity of a speed bucket. */
enum class SpeedUnit {
    MINUTE, HOUR, DAY, MONTH, YEAR;

    /** The start of the bucket [at] falls into. */
    fun start(at: LocalDateTime): LocalDateTime = when (this) {
        MINUTE -> at.truncatedTo(ChronoUnit.MINUTES)
        HOUR -> at.truncatedTo(ChronoUnit.HOURS)
        DAY -> at.truncatedTo(ChronoUnit.DAYS)
        // Month and year buckets start at midnight on their first day, so a time on 14 March falls
        // in the bucket starting 1 March 00:00.
        MONTH -> at.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
        YEAR -> at.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS)
    }
}

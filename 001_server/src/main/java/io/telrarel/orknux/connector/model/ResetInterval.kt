package io.telrarel.orknux.connector.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** How often a model's token quota starts over: each day, each week (from Monday) or each month. */
enum class ResetInterval {
    DAILY,
    WEEKLY,
    MONTHLY;

    /** The first day of the period [day] falls in. */
    fun start(day: LocalDate): LocalDate = when (this) {
        DAILY -> day
        // previousOrSame keeps a Monday as it is, so a week runs Monday to Sunday.
        WEEKLY -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        MONTHLY -> day.withDayOfMonth(1)
    }

    /** The first day of the period after the one [day] falls in. */
    fun next(day: LocalDate): LocalDate = when (this) {
        DAILY -> day.plusDays(1)
        // Counted from the period's start, so a Wednesday gives the following Monday.
        WEEKLY -> start(day).plusWeeks(1)
        // Counted from the first of the month, so the 31st still gives the next month's 1st.
        MONTHLY -> start(day).plusMonths(1)
    }
}

package io.telrarel.orknux.connector.model

import java.time.LocalDate

/**
 * The days a usage report covers, both ends included: [to] or else [today] as the last, and
 * [from] or else [days] days back from the last as the first. Days given the wrong way round are
 * swapped, so a window is never empty.
 */
fun usageWindow(days: Int, from: LocalDate?, to: LocalDate?, today: LocalDate): Pair<LocalDate, LocalDate> {
    val until = to ?: today
    // [days] counts both ends: 7 days up to the 10th start on the 4th.
    val since = from ?: until.minusDays((days - 1).toLong())
    return if (since.isAfter(until)) until to since else since to until
}

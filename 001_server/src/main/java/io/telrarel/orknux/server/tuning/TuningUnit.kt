/*
 * Enumerates the units in which a tuning value can be measured.
 */
package io.telrarel.orknux.server.tuning

/**
 * Each unit carries the text shown for it, which is sometimes abbreviated, as with "Hz" or "ms".
 */
enum class TuningUnit(val said: String) {
    SECONDS("seconds"),
    MINUTES("minutes"),
    HOURS("hours"),
    TIMES("times"),
    ITEMS("items"),
    CHARACTERS("characters"),
    LINES("lines"),
    MB("MB"),
    PIXELS("pixels"),
    PERCENT("percent"),
    TOKENS("tokens"),
    HERTZ("Hz"),
    KILOBITS_PER_SECOND("kbit/s"),
    MILLISECONDS("ms"),
    DAYS("days"),
}

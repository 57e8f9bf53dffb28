package io.telrarel.orknux.server.trigger

/**
 * A five-field cron (minute, hour, day of month, month, day of week) in the six-field form that
 * Spring's `CronExpression` parses: the same schedule, at second nought.
 */
fun sixField(cron: String): String = "0 " + cron.trim()

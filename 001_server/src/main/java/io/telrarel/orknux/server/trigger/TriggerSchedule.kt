package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.WorkingZone
import org.slf4j.LoggerFactory
import org.springframework.scheduling.support.CronExpression
import org.springframework.stereotype.Component
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * One tick of the scheduled triggers: each switched-on one fires once for every time its schedule
 * came due since it was last looked at, at most `schedules.per.tick` times; the rest are dropped.
 * A trigger's schedule is read in its own timezone, else the installation's working zone.
 */
@Component
class TriggerSchedule(
    private val triggers: WorkflowTriggerRepository,
    private val firing: TriggerFiring,
    private val zone: WorkingZone,
    private val tuning: Tuning,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    fun tick() {
        val now = OffsetDateTime.now()
        triggers.findByTypeAndEnabledTrue(TriggerType.SCHEDULED).forEach { trigger ->
            val cron = trigger.cron ?: return@forEach
            // A stored zone that cannot be read falls back to the working zone rather than
            // skipping the trigger.
            val zoneOf = trigger.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: zone.zone()
            val most = tuning[Tunable.SCHEDULES_PER_TICK]
            // A trigger never looked at counts from its creation.
            var at = trigger.scheduledUpTo ?: trigger.createdAt
            var fired = 0
            var dropped = 0
            while (true) {
                // `next` is strictly after `at`, so a time already counted is not fired twice.
                // Null means the cron never comes round again.
                val due = expressionOf(cron)?.next(at.atZoneSameInstant(zoneOf))?.toOffsetDateTime() ?: break
                if (due.isAfter(now)) break
                // With a limit of 3 and an every-minute cron ten minutes behind, 3 fire and 7 are
                // dropped.
                if (fired < most) {
                    firing.fire(trigger, trigger.payload, ExecutionTrigger.SCHEDULE)
                    fired++
                } else {
                    dropped++
                }
                at = due
            }
            if (dropped > 0) log.warn("Trigger {} came due {} more times this tick than the {} it may fire; those were dropped", trigger.name, dropped, most)
            // Moved to now even when times were dropped, so dropped times are never fired later.
            trigger.scheduledUpTo = now
            triggers.save(trigger)
        }
    }

    companion object {
        /** A five-field cron (minute hour day month weekday), or null when it is none. */
        fun expressionOf(cron: String): CronExpression? {
            // Six-field crons with seconds are refused, since "0 " is prefixed for the seconds.
            if (cron.trim().split(Regex("\\s+")).size != FIELDS) return null
            return runCatching { CronExpression.parse("0 " + cron.trim()) }.getOrNull()
        }

        private const val FIELDS = 5
    }
}

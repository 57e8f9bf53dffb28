package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository

import java.time.OffsetDateTime

import kotlin.ranges.IntRange

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The agents' schedule limits, held as installation settings.
 *
 * A held value within its range settles the limit; a missing or out-of-range one falls back to the
 * configured property, coerced into the range.
 */
@Service
class ScheduleSettings(
    private val settings: InstallationSettingRepository,
    private val properties: ScheduleProperties,
) {

    /** The most schedules one agent may hold. */
    fun maxPerAgent(): Int = held(MAX_PER_AGENT, SCHEDULE_MAX_PER_AGENT_RANGE) ?: maxPerAgentConfigured()

    /** The limit set by the `orknux.schedules.max-per-agent` property, coerced into range. */
    fun maxPerAgentConfigured(): Int = properties.maxPerAgent.coerceIn(SCHEDULE_MAX_PER_AGENT_RANGE)

    /** The least time between two firings of the same schedule, in seconds. */
    fun minIntervalSeconds(): Int = held(MIN_INTERVAL, SCHEDULE_MIN_INTERVAL_RANGE) ?: minIntervalSecondsConfigured()

    /** The limit set by the `orknux.schedules.min-interval-seconds` property, coerced into range. */
    fun minIntervalSecondsConfigured(): Int = properties.minIntervalSeconds.coerceIn(SCHEDULE_MIN_INTERVAL_RANGE)

    /**
     * Sets the most schedules one agent may hold.
     * [by] is recorded as the setting's last modifier.
     */
    @Transactional
    fun setMaxPerAgent(count: Int, by: String) {
        // Checked here so an out-of-range value is never stored; held would ignore it anyway.
        if (count !in SCHEDULE_MAX_PER_AGENT_RANGE) {
            throw ScheduleMaxPerAgentOutOfRangeException(count)
        }
        write(MAX_PER_AGENT, count, by)
    }

    /**
     * Sets the least firing-to-firing interval, in seconds.
     * [by] is recorded as the setting's last modifier.
     */
    @Transactional
    fun setMinIntervalSeconds(seconds: Int, by: String) {
        // Same check as for the per-agent limit, over the interval range.
        if (seconds !in SCHEDULE_MIN_INTERVAL_RANGE) {
            throw ScheduleMinIntervalOutOfRangeException(seconds)
        }
        write(MIN_INTERVAL, seconds, by)
    }

    /** The held value, if it is set and in the given range - otherwise nothing. */
    private fun held(name: String, range: IntRange): Int? =
        settings.findByIdOrNull(name)?.value?.toIntOrNull()?.takeIf { it in range }

    /**
     * Updates the stored row or creates one, stamping who changed it and when.
     */
    private fun write(name: String, value: Int, by: String) {
        // A setting not yet stored starts as a new row named by the key.
        val held = settings.findByIdOrNull(name) ?: InstallationSetting(name)
        held.value = value.toString()
        // Recorded in the server's local offset.
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        settings.save(held)
    }

    /**
     * Keys of the stored settings; renaming one drops its held value back to the configured one.
     */
    companion object {
        const val MAX_PER_AGENT = "schedule.max.per.agent"

        const val MIN_INTERVAL = "schedule.min.interval.seconds"
    }
}

package io.telrarel.orknux.server.watcher

import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The agents' watcher limits, held as installation settings. A held value within its range
 * settles the limit; a missing or out-of-range one falls back to the `orknux.watchers.*`
 * property, coerced into the range.
 */
@Service
class WatcherSettings(
    private val settings: InstallationSettingRepository,
    private val properties: WatcherProperties,
) {
    /** The longest a watcher may run, in seconds. */
    fun maxSeconds(): Int = held(MAX_SECONDS, WATCHER_MAX_SECONDS_RANGE) ?: maxSecondsConfigured()

    /**
     * The property is clamped, not rejected. A configured 30 reads as 60 and a configured
     * 5_000_000 as 2_592_000.
     */
    fun maxSecondsConfigured(): Int = properties.maxSeconds.coerceIn(WATCHER_MAX_SECONDS_RANGE)

    /** The least time between two calls of a watcher's tool, in seconds. */
    fun minIntervalSeconds(): Int = held(MIN_INTERVAL, WATCHER_MIN_INTERVAL_RANGE) ?: minIntervalSecondsConfigured()

    fun minIntervalSecondsConfigured(): Int = properties.minIntervalSeconds.coerceIn(WATCHER_MIN_INTERVAL_RANGE)

    /** The most watchers one agent may have running; zero switches watchers off. */
    fun maxPerAgent(): Int = held(MAX_PER_AGENT, WATCHER_MAX_PER_AGENT_RANGE) ?: maxPerAgentConfigured()

    fun maxPerAgentConfigured(): Int = properties.maxPerAgent.coerceIn(WATCHER_MAX_PER_AGENT_RANGE)

    /** The least time between two looks the agent asks to take at its watcher, in seconds. */
    fun minAgentCheckSeconds(): Int = held(MIN_AGENT_CHECK, WATCHER_MIN_AGENT_CHECK_RANGE) ?: minAgentCheckSecondsConfigured()

    fun minAgentCheckSecondsConfigured(): Int = properties.minAgentCheckSeconds.coerceIn(WATCHER_MIN_AGENT_CHECK_RANGE)

    /** How the delay between a watcher's calls grows: the held backoff, else the configured one, else the default. */
    fun lookBackoff(): LookBackoff {
        // A held backoff is "initial,multiplier,max", as setLookBackoff writes it, for example
        // "15,2.0,600". Any other number of parts, or a part that does not parse, counts as no
        // held value.
        val held = settings.findByIdOrNull(LOOK_BACKOFF)?.value?.split(',')?.takeIf { it.size == 3 }?.let { parts ->
            runCatching { LookBackoff(parts[0].trim().toInt(), parts[1].trim().toDouble(), parts[2].trim().toInt()) }.getOrNull()
        }
        // A held backoff that parses but breaks a range is passed over for the configured one. A
        // bad configured one gives way to DEFAULT_LOOK_BACKOFF. Unlike the whole-number limits,
        // nothing here is coerced into range.
        if (held != null && held.problem() == null) return held
        val configured = LookBackoff(properties.lookInitialSeconds, properties.lookMultiplier, properties.lookMaxSeconds)
        return if (configured.problem() == null) configured else DEFAULT_LOOK_BACKOFF
    }

    @Transactional
    fun setMaxSeconds(seconds: Int, by: String) {
        // The setters reject rather than coerce, so a value written through them is always in
        // range when read back.
        if (seconds !in WATCHER_MAX_SECONDS_RANGE) throw WatcherMaxSecondsOutOfRangeException(seconds)
        write(MAX_SECONDS, seconds.toString(), by)
    }

    @Transactional
    fun setMinIntervalSeconds(seconds: Int, by: String) {
        if (seconds !in WATCHER_MIN_INTERVAL_RANGE) throw WatcherMinIntervalOutOfRangeException(seconds)
        write(MIN_INTERVAL, seconds.toString(), by)
    }

    @Transactional
    fun setMaxPerAgent(count: Int, by: String) {
        if (count !in WATCHER_MAX_PER_AGENT_RANGE) throw WatcherMaxPerAgentOutOfRangeException(count)
        write(MAX_PER_AGENT, count.toString(), by)
    }

    @Transactional
    fun setMinAgentCheckSeconds(seconds: Int, by: String) {
        if (seconds !in WATCHER_MIN_AGENT_CHECK_RANGE) throw WatcherMinAgentCheckOutOfRangeException(seconds)
        write(MIN_AGENT_CHECK, seconds.toString(), by)
    }

    @Transactional
    fun setLookBackoff(backoff: LookBackoff, by: String) {
        backoff.problem()?.let { throw WatcherLookBackoffInvalidException(backoff, it) }
        write(LOOK_BACKOFF, "${backoff.initialSeconds},${backoff.multiplier},${backoff.maxSeconds}", by)
    }

    /**
     * A held value that is not a whole number, or lies outside the range, reads as null. The
     * caller then falls back to the coerced property.
     */
    private fun held(name: String, range: IntRange): Int? =
        settings.findByIdOrNull(name)?.value?.toIntOrNull()?.takeIf { it in range }

    /**
     * The first write creates the setting. Later writes overwrite the value and record when and by
     * whom.
     */
    private fun write(name: String, value: String, by: String) {
        val held = settings.findByIdOrNull(name) ?: InstallationSetting(name)
        held.value = value
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        settings.save(held)
    }

    companion object {
        const val MAX_SECONDS = "watcher.max.seconds"
        const val MIN_INTERVAL = "watcher.min.interval.seconds"
        const val MAX_PER_AGENT = "watcher.max.per.agent"
        const val MIN_AGENT_CHECK = "watcher.min.agent.check.seconds"
        const val LOOK_BACKOFF = "watcher.look.backoff"
    }
}

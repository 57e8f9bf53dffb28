package io.telrarel.orknux.server.widget

import java.time.Duration
import java.time.OffsetDateTime
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * A countdown: ticks toward zero and finishes. With `wake: true` its end
 * moment is reported by [ringsAt].
 *
 * State: `{ durationSeconds, endsAt? (while running), remainingSeconds?
 * (while paused), wake, sound? }` — `sound` is absent unless the caller chose
 * one.
 */
@Component
class TimerWidget : WidgetKind {
    override val kind = TIMER

    override val actions = setOf("pause", "resume", "reset")

    fun started(
        seconds: Long,
        wake: Boolean,
        now: OffsetDateTime,
        sound: Boolean? = null,
    ): ObjectNode =
        WidgetState.json
            .createObjectNode()
            .put("durationSeconds", seconds)
            .put("endsAt", now.plusSeconds(seconds).toString())
            .put("wake", wake)
            .also { node ->
                // Present only when the caller actually chose, so an unset
                // value stays distinguishable from an explicit one.
                if (sound != null) node.put("sound", sound)
            }

    /** Whole seconds left, rounded UP and never below zero. */
    private fun remaining(
        state: JsonNode,
        now: OffsetDateTime,
    ): Long {
        val endsAt = WidgetState.moment(state, "endsAt")
        return if (endsAt != null) {
            // Rounding up means 1 ms left still shows 1 second; e.g. 1001 ms gives (1001+999)/1000
            // = 2.
            val millisLeft = Duration.between(now, endsAt).toMillis()
            ((millisLeft + 999) / 1000).coerceAtLeast(0)
        } else {
            // Paused or reset state has no endsAt; without remainingSeconds the full duration is
            // assumed.
            state.path("remainingSeconds").asLong(state.path("durationSeconds").asLong())
        }
    }

    override fun act(
        state: ObjectNode,
        action: String,
        now: OffsetDateTime,
    ): ObjectNode {
        val remaining = remaining(state, now)
        // A timer whose end moment has passed still has endsAt but counts as not running.
        val running = WidgetState.moment(state, "endsAt") != null && remaining > 0
        when (action) {
            "pause" -> {
                if (!running) throw WidgetRefusedException("That timer is not running")
                // Pausing a finished timer is refused above, so remainingSeconds stored here is
                // always above zero.
                state.remove("endsAt")
                state.put("remainingSeconds", remaining)
            }

            "resume" -> {
                if (running) throw WidgetRefusedException("That timer is running already")
                // Reached for a finished timer whose endsAt has passed, or a paused one stored at
                // zero.
                if (remaining <= 0) {
                    throw WidgetRefusedException("That timer has finished; reset it to run it again")
                }
                // The new end is now plus what was left, so the paused interval is not counted.
                state.put("endsAt", now.plusSeconds(remaining).toString())
                state.remove("remainingSeconds")
            }

            "reset" -> {
                state.remove("endsAt")
                // Reset leaves the timer paused at full duration; it needs a resume to run again.
                state.put("remainingSeconds", state.path("durationSeconds").asLong())
            }

            else -> {
                throw WidgetRefusedException("A timer can be paused, resumed or reset")
            }
        }
        return state
    }

    override fun view(
        widget: ChatWidget,
        state: JsonNode,
        now: OffsetDateTime,
    ): WidgetView {
        val remaining = remaining(state, now)
        val endsAt = WidgetState.moment(state, "endsAt")
        return WidgetView(
            id = widget.id!!,
            kind = kind,
            label = widget.label,
            createdBy = widget.createdBy,
            running = endsAt != null && remaining > 0,
            finished = remaining <= 0,
            updatedAt = now.toString(),
            durationSeconds = state.path("durationSeconds").asLong(),
            endsAt = endsAt?.toString(),
            remainingSeconds = remaining,
            wake = state.path("wake").asBoolean(false),
            sound = state.path("sound").takeIf { it.isBoolean }?.asBoolean(),
        )
    }

    /** The end moment of a waking timer; null when it does not wake or is not running. */
    override fun ringsAt(state: JsonNode): OffsetDateTime? =
        if (state.path("wake").asBoolean(false)) WidgetState.moment(state, "endsAt") else null

    companion object {
        const val TIMER = "TIMER"
    }
}

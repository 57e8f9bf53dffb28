/*
 * Keeps a stopwatch's JSON state and turns it into a view: started builds a running state at zero,
 * act changes the given node in place for one action and returns that same node, and view reports
 * it against a supplied clock. Elapsed time is accumulatedMillis plus the live span since
 * startedAt, which is present only while running. Pausing folds that span into accumulatedMillis.
 * Both act and view get elapsed from the same helper, so a lap records exactly what view would
 * show at that moment.
 */
package io.telrarel.orknux.server.widget

import java.time.Duration
import java.time.OffsetDateTime
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * A stopwatch: time accrues from a start moment, laps snapshot it.
 *
 * State: `{ startedAt?, accumulatedMillis, laps: [ms] }`. [view] computes the
 * LIVE elapsed value; laps snapshot the same computed value, so they stay
 * comparable.
 */
@Component
class StopwatchWidget : WidgetKind {
    override val kind = "STOPWATCH"

    override val actions = setOf("pause", "resume", "reset", "lap")

    fun started(now: OffsetDateTime): ObjectNode =
        WidgetState.json
            .createObjectNode()
            .put("startedAt", now.toString())
            .put("accumulatedMillis", 0L)
            .also { it.putArray("laps") }

    private fun elapsed(
        state: JsonNode,
        now: OffsetDateTime,
    ): Long {
        val since = WidgetState.moment(state, "startedAt")
        val accumulated = state.path("accumulatedMillis").asLong(0)
        // A clock earlier than startedAt gives zero live time instead of a negative span; for
        // example, accumulated 5000 with startedAt 2 s ago gives 7000.
        val live = since?.let { Duration.between(it, now).toMillis().coerceAtLeast(0) } ?: 0L
        return accumulated + live
    }

    override fun act(
        state: ObjectNode,
        action: String,
        now: OffsetDateTime,
    ): ObjectNode {
        val running = WidgetState.moment(state, "startedAt") != null
        // Computed before the switch, so pause and lap use the value at now before any field
        // changes.
        val elapsed = elapsed(state, now)
        when (action) {
            "pause" -> {
                if (!running) throw WidgetRefusedException("That stopwatch is not running")
                state.remove("startedAt")
                state.put("accumulatedMillis", elapsed)
            }

            "resume" -> {
                if (running) throw WidgetRefusedException("That stopwatch is running already")
                state.put("startedAt", now.toString())
            }

            "lap" -> {
                // If laps is missing or not an array, a fresh array is put in its place, so a lap
                // never fails on such state.
                val laps = (state.get("laps") as? ArrayNode) ?: state.putArray("laps")
                laps.add(elapsed)
            }

            "reset" -> {
                // Reset also stops a running stopwatch and clears all laps, leaving it paused at
                // zero.
                state.remove("startedAt")
                state.put("accumulatedMillis", 0L)
                state.putArray("laps")
            }

            else -> {
                throw WidgetRefusedException("A stopwatch can be paused, resumed, reset or lapped")
            }
        }
        return state
    }

    override fun view(
        widget: ChatWidget,
        state: JsonNode,
        now: OffsetDateTime,
    ) = WidgetView(
        id = widget.id!!,
        kind = kind,
        label = widget.label,
        createdBy = widget.createdBy,
        running = WidgetState.moment(state, "startedAt") != null,
        finished = false,
        updatedAt = now.toString(),
        startedAt = WidgetState.moment(state, "startedAt")?.toString(),
        accumulatedMillis = state.path("accumulatedMillis").asLong(0),
        elapsedMillis = elapsed(state, now),
        laps = state.path("laps").values().map { it.asLong() },
    )

    companion object {
        const val STOPWATCH = "STOPWATCH"
    }
}

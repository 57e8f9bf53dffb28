package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.usageWindow
import io.telrarel.orknux.server.model.usageDay
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning

import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

import org.springframework.data.domain.PageRequest
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.stereotype.Controller

/**
 * Speed for sessions and models, computed over their recorded call rows.
 */
@Controller
class ModelSpeedAPI(
    private val calls: SessionModelCallRepository,
    private val tuning: Tuning = Tuning.DEFAULTS,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    @SchemaMapping(field = "speed", typeName = "LlmSession")
    fun sessionSpeed(session: LlmSessionView): ModelSpeedView? =
        ModelSpeedView.ofSums(calls.timedSums(session.id).firstOrNull())

    @SchemaMapping(field = "modelCalls", typeName = "LlmSession")
    fun modelCalls(
        session: LlmSessionView,
        @Argument timedOnly: Boolean?,
    ): List<SessionModelCallView> {
        // Only the first page is read, so at most window() newest calls are returned.
        val page = PageRequest.of(0, window())
        val entities =
            if (timedOnly == true) {
                calls.findBySessionIdAndPromptTokensIsNotNullOrderByIdDesc(session.id, page)
            } else {
                calls.findBySessionIdOrderByIdDesc(session.id, page)
            }
        return entities.map { SessionModelCallView(it) }
    }

    @SchemaMapping(field = "speed", typeName = "Model")
    fun modelSpeed(model: LlmModelView): ModelSpeedView? =
        ModelSpeedView.over(calls.findByModelIdAndPromptTokensIsNotNullOrderByIdDesc(model.id, PageRequest.of(0, window())))

    /**
     * The trend: speed per [unit]-length bucket across the inclusive date range `from`..`to` in the
     * clock's zone. Call rows are paged newest first and summed per bucket; the bucket count is
     * capped, and when the range would exceed it the oldest buckets are dropped and `truncated` is
     * set. Buckets without calls are skipped.
     *
     * Buckets are keyed by their local-time start.
     */
    @SchemaMapping(field = "speedOverTime", typeName = "Model")
    fun speedOverTime(
        model: LlmModelView,
        @Argument unit: SpeedUnit,
        @Argument from: String?,
        @Argument to: String?,
    ): ModelSpeedOverTimeView {
        val zone = clock.zone
        val (since, until) = usageWindow(USAGE_DAYS, usageDay(from, "from"), usageDay(to, "to"), LocalDate.now(clock))
        val fromAt = since.atStartOfDay(zone).toOffsetDateTime()
        // The upper bound is the start of the day after until, so the whole of the last date is
        // covered.
        val toAt = until.plusDays(1).atStartOfDay(zone).toOffsetDateTime()
        val cap = tuning.get(Tunable.MODEL_SPEED_POINTS)

        val buckets = java.util.TreeMap<LocalDateTime, Sums>()
        var truncated = false
        var cursor = Long.MAX_VALUE
        while (true) {
            val rows = calls.timedBetween(model.id, fromAt, toAt, cursor, PageRequest.of(0, PAGE))
            for (row in rows) {
                // Timestamps are moved into the clock's zone before bucketing, so bucket starts
                // follow that zone's local time, across offset changes too.
                val at = (row[1] as OffsetDateTime).atZoneSameInstant(zone).toLocalDateTime()
                val start = unit.start(at)
                val sums = buckets[start]
                // A new bucket older than the oldest kept one is dropped once the cap is full;
                // rows arrive newest first, so nothing later can replace it.
                if (sums == null && buckets.size >= cap && start < buckets.firstKey()) {
                    truncated = true // older than the kept window: drop it
                    continue
                }
                (sums ?: Sums().also { buckets[start] = it }).add(row)
                // Adding a bucket can push the count to cap + 1; evicting the first key removes
                // the oldest, so the newest cap buckets are the ones kept.
                if (buckets.size > cap) {
                    buckets.pollFirstEntry() // past the cap: evict the oldest, flag it
                    truncated = true
                }
            }
            // A short page means no older rows remain; a full page of exactly PAGE rows costs one
            // more, empty, query.
            if (rows.size < PAGE) break
            // The next page holds rows with ids below this one, keyed off the last row; that row
            // is read as the oldest since ids descend.
            cursor = (rows.last()[0] as Number).toLong() // ids descending: last is oldest
        }

        return ModelSpeedOverTimeView(
            unit = unit,
            from = since.format(DateTimeFormatter.ISO_LOCAL_DATE),
            to = until.format(DateTimeFormatter.ISO_LOCAL_DATE),
            points = buckets.map { (start, sums) -> ModelSpeedPointView(start.format(BUCKET), sums.speed()) },
            truncated = truncated,
        )
    }

    private fun window(): Int = tuning.get(Tunable.MODEL_SPEED_CALLS)

    /** Running sums for one bucket. */
    private class Sums {
        var calls = 0
        var promptTokens = 0L
        var promptMillis = 0.0
        var generatedTokens = 0L
        var generatedMillis = 0.0

        // Row layout: 0 id, 1 timestamp, 2 prompt tokens, 3 prompt millis, 4 generated tokens, 5
        // generated millis; a null sum adds zero.
        fun add(row: Array<Any?>) {
            calls++
            promptTokens += (row[2] as Number?)?.toLong() ?: 0L
            promptMillis += (row[3] as Number?)?.toDouble() ?: 0.0
            generatedTokens += (row[4] as Number?)?.toLong() ?: 0L
            generatedMillis += (row[5] as Number?)?.toDouble() ?: 0.0
        }

        fun speed() = ModelSpeedView(calls, promptTokens, promptMillis, generatedTokens, generatedMillis)
    }

    private companion object {
        /** Default length of the usage window, in days. */
        const val USAGE_DAYS = 30

        /** Rows fetched per page; older rows follow in further pages. */
        const val PAGE = 2_000

        /** Bucket labels sort lexicographically = chronologically at every granularity. */
        val BUCKET: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    }
}

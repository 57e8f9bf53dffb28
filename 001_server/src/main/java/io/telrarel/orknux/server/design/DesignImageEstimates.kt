package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Component

/**
 * How long a picture being drawn has left. A Stable Diffusion WebUI says how far it is (heard
 * here from [DesignDrawQueue]); for any other model the time left is the middle of how long the
 * model's newest pictures of the same kind took, once there are enough of them.
 */
@Component
class DesignImageEstimates(
    private val jobs: DesignImageJobRepository,
    private val tuning: Tuning,
) {
    /** How far a job is (percent), the seconds it has left, and how long such a job typically takes. */
    data class Wait(val percent: Int?, val secondsLeft: Int?, val typicalSeconds: Int?)

    /**
     * Keyed by job id, the value holds the fraction done (0 to 1) and the seconds left, which may
     * be unknown.
     */
    private val heard = ConcurrentHashMap<Long, Pair<Double, Double?>>()

    /** The server's own word on how far job [jobId] is (0 to 1) and its seconds left. */
    fun heard(jobId: Long, done: Double, secondsLeft: Double?) {
        heard[jobId] = done to secondsLeft
    }

    /** Forgets what was heard of job [jobId] once it is over. */
    fun over(jobId: Long) {
        heard.remove(jobId)
    }

    fun waitOf(job: DesignImageJob, now: OffsetDateTime): Wait {
        // A job that is finished, failed or stopped gets no estimate at all.
        if (job.status != DesignImageJobStatus.QUEUED && job.status != DesignImageJobStatus.DRAWING) return Wait(null, null, null)
        val typical = typicalSeconds(job)
        val started = job.startedAt
        // A queued job only shows how long such a job typically takes.
        if (job.status == DesignImageJobStatus.QUEUED || started == null) return Wait(null, null, typical)
        // The server's own report wins. Percent is capped at 99 so nothing shows 100 before it is
        // stored; 0.5 done shows 50.
        job.id?.let(heard::get)?.let { (done, left) ->
            return Wait((done * 100).toInt().coerceIn(0, 99), left?.toInt(), typical)
        }
        if (typical == null) return Wait(null, null, null)
        // A start time later than now counts as 0 seconds taken.
        val taken = Duration.between(started, now).seconds.toInt().coerceAtLeast(0)
        // With a typical 40s and 10s taken, this shows 25% and 30s left. At 50s taken it shows 99%
        // and 0s left. maxOf guards against a typical of 0.
        return Wait((taken * 100 / maxOf(typical, 1)).coerceIn(0, 99), (typical - taken).coerceAtLeast(0), typical)
    }

    /** The median of the model's newest timed jobs of the same kind as [job]; null with too few. */
    private fun typicalSeconds(job: DesignImageJob): Int? {
        val modelId = job.modelId ?: return null
        val page = Pageable.ofSize(tuning[Tunable.IMAGE_ESTIMATE_JOBS])
        val drawn = DesignImageJobStatus.DRAWN
        val scale = job.scale
        // The first matching condition wins, and the mask query excludes scaled and strength jobs.
        // A source job with none of these gets no estimate.
        val alike = when {
            job.strength != null -> jobs.findByModelIdAndStatusAndStrengthIsNotNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(modelId, drawn, page)
            scale != null -> jobs.findByModelIdAndStatusAndScaleAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(modelId, drawn, scale, page)
            job.maskLocation != null -> jobs.findByModelIdAndStatusAndMaskLocationIsNotNullAndScaleIsNullAndStrengthIsNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(modelId, drawn, page)
            job.sourceId == null -> jobs.findByModelIdAndStatusAndSourceIdIsNullAndFinishedAtIsNotNullAndStartedAtIsNotNullOrderByFinishedAtDesc(modelId, drawn, page)
            else -> return null
        }
        // Fewer finished jobs than the tuned minimum gives no estimate, instead of one from too
        // few samples.
        if (alike.size < tuning[Tunable.IMAGE_ESTIMATE_LEAST]) return null
        val took = alike.map { Duration.between(requireNotNull(it.startedAt), requireNotNull(it.finishedAt)).seconds }.sorted()
        // For an even count this takes the upper middle: [10, 20, 30, 40] gives 30.
        return took[took.size / 2].toInt()
    }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.ModelUpscaleClient
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.OffsetDateTime
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Makes Design's videos larger, in a line of their own: the source is taken apart into frames, the
 * frames go to the upscale model's server `video.upscale.batch.frames` at a time (the progress
 * moves once a batch, and a stop is heard between batches), and the larger frames are put back
 * together with the source's sound as an MP4.
 */
@Component
class DesignVideoUpscaler(
    private val videos: DesignVideoRepository,
    private val upscaling: ModelUpscaleClient,
    private val store: AttachmentStore,
    private val queue: DesignVideoQueue,
    private val tuning: Tuning,
) {
    /**
     * Guarded by this object's monitor. This count is separate from the queue's, so each line runs
     * up to `videos.at.once` on its own.
     */
    private var running = 0

    /** Makes larger what was left queued when the server last stopped. */
    @EventListener(ApplicationReadyEvent::class)
    fun started() = dispatch()

    /** An upscale was queued: it is taken up once the transaction that queued it has committed. */
    fun queued(video: DesignVideo) = afterCommit { Thread.ofVirtual().start(::dispatch) }

    /** An upscale was stopped: its worker hears it before the next batch and keeps nothing. */
    fun stopped(video: DesignVideo) {
        // There is no remote job to cancel. The worker learns of the stop when heard returns 0.
        log.info("Design video upscale {} stopped", video.id)
    }

    /** Starts the oldest queued upscales while fewer than `videos.at.once` run. */
    fun dispatch() {
        synchronized(this) {
            while (running < tuning[Tunable.VIDEOS_AT_ONCE]) {
                // Only rows with upscaledFrom set, claimed the same way as in the queue, so the
                // two lines never take each other's videos.
                val next = runCatching {
                    videos.findByStatusAndUpscaledFromIsNotNullOrderByRequestedAtAscIdAsc(DesignVideoStatus.QUEUED)
                        .firstOrNull { videos.claim(requireNotNull(it.id), OffsetDateTime.now()) == 1 }
                }.onFailure { log.warn("Design's upscale line could not take up its next video", it) }.getOrNull() ?: return
                running++
                Thread.ofVirtual().name("design-video-upscale-${next.id}").start {
                    try {
                        run(next)
                    } finally {
                        synchronized(this) { running-- }
                        dispatch()
                    }
                }
            }
        }
    }

    private fun run(video: DesignVideo) {
        val id = requireNotNull(video.id)
        // Each upscale gets its own work directory, removed with everything in it however the run
        // ends.
        val work = Files.createTempDirectory("orknux-video-upscale-")
        try {
            upscaled(video, work)
        } catch (failure: Exception) {
            log.warn("Design video upscale {} failed", id, failure)
            videos.failed(id, failure.message ?: failure.javaClass.simpleName, OffsetDateTime.now())
        } finally {
            runCatching { work.toFile().deleteRecursively() }
        }
    }

    private fun upscaled(video: DesignVideo, work: Path) {
        val id = requireNotNull(video.id)
        val modelId = video.modelId ?: return failed(id, "The upscale names no model.")
        val scale = video.scale ?: return failed(id, "The upscale names no scale.")
        val source = video.upscaledFrom?.let { videos.findByIdOrNull(it) }?.location?.takeIf { store.exists(it) }
            ?: return failed(id, "The video to make larger is not here any more.")
        val copy = work.resolve("source.video")
        store.open(source).use { Files.copy(it, copy, StandardCopyOption.REPLACE_EXISTING) }
        val shape = VideoFrames.probe(copy)
        val frames = work.resolve("frames")
        val count = VideoFrames.explode(copy, frames)
        // A source with no frames fails here. This also keeps count away from the division below.
        if (count == 0) return failed(id, "The video to make larger has no pictures.")
        // Records the frame total. 0 means the upscale was stopped before any frame went out.
        if (videos.heard(id, 0, 0, count) == 0) return
        // A requested width brings its height with it. A missing height then throws and fails the
        // run. Without a request, the probed size is scaled.
        val (width, height) = video.width?.let { it to requireNotNull(video.height) } ?: upscaledSize(shape.width, shape.height, scale)
        val batch = tuning[Tunable.VIDEO_UPSCALE_BATCH_FRAMES]
        // Frames are numbered from 1. With count 250 and batch 100 the batches are 1–100, 101–200
        // and 201–250. A batch of 0 or less makes step throw, which fails the run.
        for (first in 1..count step batch) {
            val last = minOf(first + batch - 1, count)
            for (index in first..last) {
                val frame = VideoFrames.framePath(frames, index)
                // Each frame file is overwritten in place with its larger picture.
                when (val made = upscaling.upscale(modelId, Files.readAllBytes(frame), scale, video.upscaler)) {
                    is ModelUpscaleClient.Upscaled.Failed -> return failed(id, made.reason)
                    is ModelUpscaleClient.Upscaled.Picture -> Files.write(frame, made.bytes)
                }
            }
            // Integer percent: after frame 200 of 250, 80. A 0 here is the stop heard between
            // batches.
            if (videos.heard(id, last * 100 / count, last, count) == 0) return
        }
        // The probed rate is used when positive, then the request's, then 24.
        val fps = shape.fps.takeIf { it > 0.0 } ?: (video.fps ?: DEFAULT_FPS).toDouble()
        val out = work.resolve("upscaled.mp4")
        // 1920x1080 at 24 fps gives 1920·1080·24·0.1 = 4,976,640 bits a second. The result is at
        // least 250,000 and at most Int.MAX_VALUE.
        val bitrate = (width.toLong() * height * fps * BITS_PER_PIXEL).toLong().coerceIn(MIN_BITRATE, Int.MAX_VALUE.toLong()).toInt()
        VideoFrames.assemble(frames, count, fps, width, height, copy, out, VideoFrames.MP4, bitrate)
        // Kept through the queue, so the same conditional DONE and clean-up after a stop apply.
        queue.kept(video, out, "video/mp4")
    }

    private fun failed(id: Long, reason: String) {
        videos.failed(id, reason, OffsetDateTime.now())
    }

    private fun afterCommit(then: () -> Unit) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return then()
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = then()
        })
    }

    companion object {
        private val log = LoggerFactory.getLogger(DesignVideoUpscaler::class.java)

        /** Frames a second when neither the source nor the request says. */
        private const val DEFAULT_FPS = 24

        /** The H.264 bits spent on each pixel of each frame. */
        private const val BITS_PER_PIXEL = 0.1

        private const val MIN_BITRATE = 250_000L

        /**
         * The size [width] by [height] comes to at [scale], each side rounded to an even number
         * (at least 2), as H.264 takes it: 1280x720 at 1.5 gives 1920x1080.
         */
        fun upscaledSize(width: Int, height: Int, scale: Double): Pair<Int, Int> =
            even(width * scale) to even(height * scale)

        /**
         * Halves, rounds, doubles: 721.5 gives round(360.75)·2 = 722. A side never goes below 2.
         */
        private fun even(side: Double): Int = (Math.round(side / 2) * 2).toInt().coerceAtLeast(2)
    }
}

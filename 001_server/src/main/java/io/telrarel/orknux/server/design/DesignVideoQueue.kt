package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.ModelVideoClient
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.OffsetDateTime
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.annotation.Lazy
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Makes Design's queued videos, oldest first and no more at once than `videos.at.once`: each is
 * started on its model's server, asked about every `video.poll.seconds` until it is made, failed
 * or past `video.longest.minutes`, then collected (up to `video.max.mb`) and kept with a poster.
 * A video stopped meanwhile is given up on its server and nothing of it is kept.
 */
@Component
class DesignVideoQueue(
    private val videos: DesignVideoRepository,
    private val client: ModelVideoClient,
    private val store: AttachmentStore,
    @Lazy private val artifacts: WorkspaceArtifactAPI,
    private val tuning: Tuning,
) {
    /**
     * Guarded by this object's monitor. It counts worker threads started and not yet finished.
     */
    private var running = 0

    /** Makes what was left queued when the server last stopped. */
    @EventListener(ApplicationReadyEvent::class)
    fun started() = dispatch()

    /** A video was queued: it is taken up once the transaction that queued it has committed. */
    fun queued(video: DesignVideo) = afterCommit { Thread.ofVirtual().start(::dispatch) }

    /** A video was stopped: its server is told to give it up, where it has started there. */
    fun stopped(video: DesignVideo) {
        // A video with no model or no remote id never reached its server, so there is nothing to
        // cancel. A failed cancel is ignored.
        val model = video.modelId ?: return
        val remote = video.remoteId ?: return
        runCatching { client.cancel(model, remote) }
    }

    /** Starts the oldest queued videos while fewer than `videos.at.once` are being made. */
    fun dispatch() {
        synchronized(this) {
            // The tuning is read on each pass, so a change applies from the next dispatch.
            while (running < tuning[Tunable.VIDEOS_AT_ONCE]) {
                // claim changes only a QUEUED row, so two dispatchers never take the same video;
                // one lost to another worker is skipped. If the query fails, this pass ends and
                // nothing is retried until the next dispatch.
                val next = runCatching {
                    videos.findByStatusAndUpscaledFromIsNullOrderByRequestedAtAscIdAsc(DesignVideoStatus.QUEUED)
                        .firstOrNull { videos.claim(requireNotNull(it.id), OffsetDateTime.now()) == 1 }
                }.onFailure { log.warn("Design's video queue could not take up its next video", it) }.getOrNull() ?: return
                // The count goes up inside the lock, before the thread starts, so the loop never
                // overshoots the limit.
                running++
                Thread.ofVirtual().name("design-video-${next.id}").start {
                    try {
                        run(next)
                    } finally {
                        // The count drops under the lock. dispatch then fills the freed place.
                        synchronized(this) { running-- }
                        dispatch()
                    }
                }
            }
        }
    }

    private fun run(video: DesignVideo) {
        val id = requireNotNull(video.id)
        try {
            // Any exception marks the video failed. failed is conditional, so a stopped video
            // stays STOPPED.
            made(video)
        } catch (failure: Exception) {
            log.warn("Design video {} failed", id, failure)
            videos.failed(id, failure.message ?: failure.javaClass.simpleName, OffsetDateTime.now())
        }
    }

    private fun made(video: DesignVideo) {
        val id = requireNotNull(video.id)
        val modelId = video.modelId ?: return failed(id, "The video names no model.")
        // The start picture is read whole into memory. A missing artifact, or a stored file that
        // is gone, fails the video.
        val start = video.startImageId?.let { key ->
            val stored = artifacts.storedOf(video.workspaceId, key)?.takeIf { store.exists(it.location) }
                ?: return failed(id, "The picture to start from is not here any more.")
            store.open(stored.location).use { it.readAllBytes() }
        }
        val asked = ModelVideoClient.Request(
            video.prompt, video.seconds, video.size, video.frames, video.fps, video.width, video.height, video.seed, start,
        )
        val remote = when (val started = client.start(modelId, asked)) {
            is ModelVideoClient.Started.Failed -> return failed(id, started.reason)
            is ModelVideoClient.Started.Job -> started.remoteId
        }
        // started writes only while GENERATING. 0 means the video was stopped meanwhile, so the
        // remote job is cancelled and nothing is kept.
        if (videos.started(id, remote) == 0) return client.cancel(modelId, remote)
        val every = Duration.ofSeconds(tuning[Tunable.VIDEO_POLL_SECONDS].toLong())
        val longest = tuning[Tunable.VIDEO_LONGEST_MINUTES]
        // nanoTime is monotonic. The difference test below stays correct even if the values wrap.
        val until = System.nanoTime() + Duration.ofMinutes(longest.toLong()).toNanos()
        while (true) {
            // A Working reply whose heard update returns 0 means the video is no longer
            // GENERATING, and the worker ends without marking anything.
            when (val polled = client.poll(modelId, remote)) {
                is ModelVideoClient.Polled.Finished -> {
                    // A finished reply with a frame total records 100% and all frames done.
                    polled.framesTotal?.let { videos.heard(id, 100, it, it) }
                    break
                }
                is ModelVideoClient.Polled.Failed -> return failed(id, polled.reason)
                is ModelVideoClient.Polled.Working ->
                    if (videos.heard(id, polled.progress, polled.framesDone, polled.framesTotal) == 0) return
            }
            // The deadline is checked after each poll, so a video that finishes on the last poll
            // is still collected. Past the deadline the remote job is cancelled.
            if (System.nanoTime() - until > 0) {
                client.cancel(modelId, remote)
                return failed(id, "The video took longer than the $longest minutes one may take.")
            }
            Thread.sleep(every)
        }
        // Megabytes to bytes: 200 gives 209,715,200.
        val most = tuning[Tunable.VIDEO_MAX_MB] * 1024L * 1024L
        when (val fetched = client.fetch(modelId, remote, most)) {
            is ModelVideoClient.Fetched.Failed -> failed(id, fetched.reason)
            is ModelVideoClient.Fetched.Clip -> {
                // The clip goes into a temporary file that is deleted whatever kept does.
                val file = Files.createTempFile("orknux-video-", ".video")
                try {
                    Files.write(file, fetched.bytes)
                    kept(video, file, fetched.contentType)
                } finally {
                    Files.deleteIfExists(file)
                }
            }
        }
    }

    /**
     * Keeps the clip in [file] as [video]'s, with the first picture as its poster; nothing is kept
     * when the video was stopped meanwhile.
     */
    fun kept(video: DesignVideo, file: Path, contentType: String) {
        val id = requireNotNull(video.id)
        val filename = PictureFilenames.of(video.name, "image/png").substringBeforeLast('.') + "." + extensionOf(contentType)
        // If no poster can be taken, the video is still kept, without one.
        val poster = runCatching { VideoFrames.poster(file) }.getOrNull()
        // The clip is stored before the status update. If done then finds the video stopped, the
        // stored files are removed again.
        val location = Files.newInputStream(file).use { store.putFrom(video.workspaceId, filename, it) }
        val posterLocation = poster?.let { store.put(video.workspaceId, PictureFilenames.of(video.name, "image/png"), it) }
        val seconds = runCatching { VideoFrames.seconds(file) }.getOrNull()
        val done = videos.done(
            id, filename, contentType, Files.size(file), location, posterLocation, poster?.let { "image/png" }, seconds, OffsetDateTime.now(),
        )
        if (done == 0) {
            runCatching { store.remove(location) }
            posterLocation?.let { runCatching { store.remove(it) } }
        }
    }

    /**
     * Parameters after ';' are ignored and case does not matter: "Video/WebM; codecs=vp9" gives
     * "webm". Any unlisted type gives "mp4".
     */
    private fun extensionOf(contentType: String): String = when (contentType.substringBefore(';').trim().lowercase()) {
        "video/x-msvideo", "video/avi", "video/msvideo" -> "avi"
        "video/x-matroska" -> "mkv"
        "video/webm" -> "webm"
        "image/gif" -> "gif"
        else -> "mp4"
    }

    private fun failed(id: Long, reason: String) {
        videos.failed(id, reason, OffsetDateTime.now())
    }

    private fun afterCommit(then: () -> Unit) {
        // Outside a transaction this runs at once. Inside one it runs only after a commit, so a
        // rolled-back queueing never dispatches.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return then()
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = then()
        })
    }

    private companion object {
        private val log = LoggerFactory.getLogger(DesignVideoQueue::class.java)
    }
}

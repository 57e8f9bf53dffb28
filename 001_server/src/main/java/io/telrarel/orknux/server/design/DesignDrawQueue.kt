package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.ModelImageClient
import io.telrarel.orknux.connector.model.ModelUpscaleClient
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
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
 * Draws Design's queued pictures, oldest first, as many at once as [DesignDrawSlots] allows: a
 * picture from a prompt through an image model, a masked change blended back over the picture
 * (feathered at the seam), or an upscale or harmonize through a Stable Diffusion WebUI. A new
 * picture is filed as a picture of its own; a change, upscale or harmonize becomes an unsaved
 * version of the picture it was made to, carrying its layers.
 */
@Component
class DesignDrawQueue(
    private val jobs: DesignImageJobRepository,
    private val images: DesignImageRepository,
    private val store: AttachmentStore,
    private val slots: DesignDrawSlots,
    private val drawing: ModelImageClient,
    private val upscaling: ModelUpscaleClient,
    @Lazy private val artifacts: WorkspaceArtifactAPI,
    private val layers: DesignImageLayers,
    private val estimates: DesignImageEstimates,
    private val settings: InstallationSettings,
    private val properties: ImagesProperties,
    private val tuning: Tuning,
) {
    /**
     * Whenever a slot frees, the queue is dispatched again, so a waiting job starts without a new
     * queue event.
     */
    init {
        slots.whenFreed(DesignDrawQueueDispatch(this))
    }

    /** Draws what was left queued when the server last stopped. */
    @EventListener(ApplicationReadyEvent::class)
    fun started() = dispatch()

    /**
     * A job was queued: it is taken up once the transaction that queued it has committed, on a
     * thread of its own (a claim made while that transaction is closing would find none to join).
     */
    fun queued(job: DesignImageJob) = afterCommit { Thread.ofVirtual().start(::dispatch) }

    /** A job was stopped: whatever it draws is not kept (its status no longer takes it). */
    fun stopped(job: DesignImageJob) {
        // Only the estimate is dropped here. The drawing itself runs on, and [run] discards its
        // picture once [jobs.drawn] matches no row.
        job.id?.let(estimates::over)
    }

    /** Starts the oldest queued jobs while there are free slots. */
    fun dispatch() {
        // Each pass holds a slot before it looks for a job, so no more jobs run than there are
        // slots.
        while (slots.take()) {
            // A claim that changed no row lost the job, and the next queued job is tried. A
            // failing query is logged and counts as nothing to do.
            val next = runCatching {
                jobs.findByStatusOrderByRequestedAtAscIdAsc(DesignImageJobStatus.QUEUED)
                    .firstOrNull { jobs.claim(requireNotNull(it.id), OffsetDateTime.now()) == 1 }
            }.onFailure { log.warn("Design's queue could not take up its next picture", it) }.getOrNull()
            // When nothing was claimed, the slot held for it is handed back and dispatching stops
            // until the next event.
            if (next == null) {
                slots.giveBack()
                return
            }
            // Every job runs on its own virtual thread named after its id. The slot is released
            // even if [run] throws.
            Thread.ofVirtual().name("design-draw-${next.id}").start {
                try {
                    run(next)
                } finally {
                    slots.release()
                }
            }
        }
    }

    /**
     * Whatever happens, the job ends drawn, failed or discarded, and its estimate is forgotten.
     */
    private fun run(job: DesignImageJob) {
        val id = requireNotNull(job.id)
        try {
            val made = made(job)
            // Null means [made] has already marked the job failed.
            if (made == null) return
            // No row updated means the job was stopped meanwhile.
            if (jobs.drawn(id, requireNotNull(made.id), OffsetDateTime.now()) == 0) {
                // Stopped while it was drawn: the picture belongs to no job and is not kept.
                images.delete(made)
                // A file that cannot be removed does not fail a job that was stopped.
                runCatching { store.remove(made.location) }
                layers.forget(made.workspaceId, "DESIGN-${made.id}")
            }
        } catch (failure: Exception) {
            log.warn("Design picture job {} failed", id, failure)
            // A failure with no message is recorded under its class name.
            jobs.failed(id, failure.message ?: failure.javaClass.simpleName)
        } finally {
            estimates.over(id)
        }
    }

    /** The picture [job] asks for, stored; null when it failed (the job then says why). */
    private fun made(job: DesignImageJob): DesignImage? {
        val id = requireNotNull(job.id)
        // A job without a model fails at once and no client is called.
        val modelId = job.modelId ?: return failed(id, "The job names no model.")
        val sourceId = job.sourceId
        // No source means a new picture drawn from the prompt, with no version or layers to carry.
        if (sourceId == null) {
            val drawn = drawing.draw(modelId, job.prompt, job.size, job.quality, job.style, job.negativePrompt)
            return when (drawn) {
                is ModelImageClient.Drawn.Failed -> failed(id, drawn.reason)
                is ModelImageClient.Drawn.Picture -> kept(job, drawn.bytes, drawn.contentType, null, null)
            }
        }
        // The source has to exist both as an artifact and as a stored file.
        val source = artifacts.storedOf(job.workspaceId, sourceId)?.takeIf { store.exists(it.location) }
            ?: return failed(id, "The picture to change is not here any more.")
        val original = store.open(source.location).use { it.readAllBytes() }
        // A version of a version points at the first picture, so every version hangs off one root.
        val versionOf = source.view.versionOf ?: sourceId
        val mask = job.maskLocation
        val scale = job.scale
        // The order decides the kind: a mask means a change, else a scale means an upscale, else
        // it is a harmonize.
        val bytes: ByteArray = when {
            mask != null -> {
                val masked = store.open(mask).use { it.readAllBytes() }
                when (val drawn = drawing.edit(modelId, job.prompt, original, masked, job.negativePrompt)) {
                    is ModelImageClient.Drawn.Failed -> return failed(id, drawn.reason)
                    is ModelImageClient.Drawn.Picture -> MaskedComposite.keepOutside(original, drawn.bytes, masked, job.feather ?: 0)
                        ?: return failed(id, "The changed picture could not be blended into the picture.")
                }
            }
            scale != null -> watched(id, modelId) { upscaling.upscale(modelId, original, scale, job.upscaler) }
                ?: return null
            else -> {
                val read = PictureScaling.read(original) ?: return failed(id, "The picture to harmonize could not be read.")
                // When [workingSize] returns null, the harmonize works at the picture's own size.
                val (width, height) = PictureScaling.workingSize(read.width, read.height, properties.harmonizeSize) ?: (read.width to read.height)
                // A job without its own strength uses the installation's setting.
                val strength = job.strength ?: settings.imageHarmonizeStrength()
                val redrawn = watched(id, modelId) {
                    upscaling.harmonize(modelId, original, job.prompt, job.negativePrompt, strength, job.checkpoint, width, height)
                } ?: return null
                val back = PictureScaling.read(redrawn) ?: return failed(id, "The harmonized picture could not be read.")
                // A result of a different size is fitted back to the source's size, so the version
                // matches the picture it belongs to.
                if (back.width == read.width && back.height == read.height) redrawn else PictureScaling.png(PictureScaling.fitted(back, read.width, read.height))
            }
        }
        // Changes, upscales and harmonizes are always filed as image/png under the source's name
        // unless the job names one.
        val version = kept(job, bytes, "image/png", versionOf, source.view.name)
        // Layers are copied at the new picture's size. A result that cannot be read carries no
        // layers.
        val picture = PictureScaling.read(bytes)
        if (picture != null) {
            val carried = layers.copied(job.workspaceId, sourceId, picture.width, picture.height)
            if (carried.isNotEmpty()) layers.keep(job.workspaceId, "DESIGN-${version.id}", carried)
        }
        return version
    }

    /** The upscale call [call], with the server asked how far it is meanwhile; null when it failed. */
    private fun watched(jobId: Long, modelId: Long, call: () -> ModelUpscaleClient.Upscaled): ByteArray? {
        // The poll interval comes from tuning, in whole seconds.
        val every = Duration.ofSeconds(tuning[Tunable.IMAGE_PROGRESS_POLL_SECONDS].toLong())
        // The poller sleeps first, so its first request goes out one interval after the call
        // starts.
        val asking = Thread.ofVirtual().start {
            try {
                while (true) {
                    Thread.sleep(every)
                    // A null progress reading records nothing for this round.
                    upscaling.progress(modelId)?.let { estimates.heard(jobId, it.done, it.secondsLeft) }
                }
            } catch (_: InterruptedException) {
            }
        }
        val answered = try {
            call()
        } finally {
            // The poller is interrupted whether the call returns or throws.
            asking.interrupt()
        }
        return when (answered) {
            is ModelUpscaleClient.Upscaled.Picture -> answered.bytes
            is ModelUpscaleClient.Upscaled.Failed -> failed(jobId, answered.reason)
        }
    }

    /**
     * The name is taken from the job first, then from the source, then made from the prompt.
     */
    private fun kept(job: DesignImageJob, bytes: ByteArray, contentType: String, versionOf: String?, sourceName: String?): DesignImage {
        val name = job.name ?: sourceName ?: PictureFilenames.nameOf(job.prompt)
        val filename = PictureFilenames.of(name, contentType)
        return images.save(
            DesignImage(
                workspaceId = job.workspaceId,
                modelId = job.modelId,
                modelName = job.modelName,
                prompt = job.prompt,
                size = job.size,
                quality = job.quality,
                style = job.style,
                filename = filename,
                contentType = contentType,
                sizeBytes = bytes.size.toLong(),
                location = store.put(job.workspaceId, filename, bytes),
                drawnBy = job.requestedBy,
                name = name,
                catalogId = if (versionOf == null) job.catalogId else null,
                versionOf = versionOf,
            ),
        )
    }

    /**
     * Returning Nothing? lets `return failed(...)` stand in a function returning any nullable
     * type.
     */
    private fun failed(jobId: Long, reason: String): Nothing? {
        jobs.failed(jobId, reason)
        return null
    }

    private fun afterCommit(then: () -> Unit) {
        // Without transaction synchronization there is no commit to wait for, so [then] runs at
        // once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return then()
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = then()
        })
    }

    private companion object {
        private val log = LoggerFactory.getLogger(DesignDrawQueue::class.java)
    }
}

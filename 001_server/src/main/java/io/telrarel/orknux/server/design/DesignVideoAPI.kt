/*
 * Serves Design videos for a workspace: GraphQL queries list videos, fetch one, or read a video
 * model's settings, while mutations queue a video, queue an upscale, stop, move, remove or export
 * one, and plain GET endpoints stream the video, its poster or an export. Both queueing mutations
 * check the model, the limits and every requested setting before a row is saved, then hand the
 * saved row to DesignVideoQueue or DesignVideoUpscaler. Every GraphQL operation first calls
 * access.requireVisible on the workspace. The HTTP endpoints instead use access.canSee and answer
 * 404. Each answer is built by view(), which takes queue positions from queuedOrder() and the
 * fallback catalog from filing().
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ModelVideoClient
import io.telrarel.orknux.connector.model.VideoSetting
import io.telrarel.orknux.connector.model.VideoSettingKind
import io.telrarel.orknux.connector.model.VideoSettings
import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.OffsetDateTime

import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.InputStreamResource
import org.springframework.core.io.Resource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.http.ContentDisposition
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.ResponseBody

/**
 * Keeps no state of its own: rows live in the video repository, files in the attachment store, and
 * queueing, exports and catalogs in the injected collaborators.
 */
@Controller
class DesignVideoAPI(
    private val videos: DesignVideoRepository,
    private val queue: DesignVideoQueue,
    private val models: ModelService,
    private val client: ModelVideoClient,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val downloads: AttachmentDownloads,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val artifacts: WorkspaceArtifactAPI,
    private val upscaler: DesignVideoUpscaler,
    private val tuning: Tuning,
    private val exports: DesignVideoExports,
    private val catalogs: DesignCatalogs
) {

    /**
     * Reports what a video model takes, asked live of its server through client.settings. A failed
     * ask comes back as an empty list with the reason instead of being thrown, unlike
     * queueDesignVideo, which refuses.
     */
    @QueryMapping
    fun designVideoSettings(@Argument workspaceId: Long, @Argument modelId: Long): DesignVideoSettingsView {
        access.requireVisible(workspaceId)
        // A model in another workspace is refused with the same exception as a model that does not
        // exist.
        val model = models.model(modelId)
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.VIDEO) {
            throw DesignVideoRefusedException("${model.name} is not a video model.")
        }
        return when (val result = client.settings(modelId)) {
            is VideoSettings.Taken ->
                DesignVideoSettingsView(result.settings.map { settingView(it) }, null)
            is VideoSettings.Failed ->
                DesignVideoSettingsView(emptyList(), result.reason)
        }
    }

    /**
     * Loads every video of the workspace, newest request first with ties broken by higher id, then
     * filters in memory by text and catalog.
     */
    @QueryMapping
    @Transactional
    fun designVideos(
        @Argument workspaceId: Long,
        @Argument search: String?,
        @Argument catalogId: Long?
    ): List<DesignVideoView> {
        access.requireVisible(workspaceId)
        // A blank or whitespace search becomes null, which turns the text filter off; "  Sun "
        // becomes "sun" and matches a name "Sunset" or a prompt containing "sunny".
        val needle = search?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val all = videos.findByWorkspaceIdOrderByRequestedAtDescIdDesc(workspaceId)
        // Queue positions and the default catalog are read once here and passed to every view, so
        // they are not re-read for each video.
        val ranks = queuedOrder()
        val fallback = filing(workspaceId)
        // A video with no catalogId counts as filed in the workspace's default catalog, so asking
        // for the default catalog's id also returns videos that were never filed.
        return all
            .filter { value ->
                needle == null ||
                    value.name.lowercase().contains(needle) ||
                    value.prompt.lowercase().contains(needle)
            }
            .filter { value -> catalogId == null || (value.catalogId ?: fallback.first) == catalogId }
            .map { value -> view(value, ranks, fallback) }
    }

    /**
     * Answers null, not an error, for an unknown id or a video of another workspace.
     */
    @QueryMapping
    fun designVideo(@Argument workspaceId: Long, @Argument id: Long): DesignVideoView? {
        access.requireVisible(workspaceId)
        val video = videos.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: return null
        // No catalog pair is passed, so view() falls back to its default parameter and loads this
        // workspace's catalogs itself.
        return view(video, queuedOrder())
    }

    /**
     * Checks run in order: access, model ownership and kind, prompt, attachments, name, live
     * settings, start image, and each numeric or choice setting. A row is saved only after all of
     * them pass.
     */
    @MutationMapping
    @Transactional
    fun queueDesignVideo(@Argument input: QueueDesignVideoInput): DesignVideoView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val model = models.model(input.modelId.toLong())
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw ModelNotFoundForWorkspaceException(input.modelId.toLong())
        if (model.kind != ModelKind.VIDEO) {
            throw DesignVideoRefusedException("${model.name} is not a video model.")
        }
        val prompt = input.prompt.trim()
        if (prompt.isEmpty()) throw DesignVideoRefusedException("Say what the video should be of.")
        // The prompt limit is the installation's image prompt limit, counted after trimming.
        val limit = settings.imageMaxPrompt()
        if (prompt.length > limit) {
            throw DesignVideoRefusedException(
                "That description is too long to make a video from; say it in under $limit characters."
            )
        }
        // The finished video is kept as an attachment, so the request is refused outright when
        // attachments are off.
        if (!settings.attachmentsEnabled()) {
            throw DesignVideoRefusedException(
                "A video is kept as an attachment, and attachments are turned off for this installation."
            )
        }
        // A blank name counts as none; the filename is then derived from the prompt by
        // PictureFilenames.nameOf.
        val name = input.name?.trim()?.takeIf { it.isNotEmpty() }
        if (name != null && name.length > NAME_LENGTH) {
            throw DesignVideoRefusedException("A video's name is at most $NAME_LENGTH characters.")
        }
        // What this model takes, asked of its server now.
        val taken = when (val asked = client.settings(input.modelId.toLong())) {
            is VideoSettings.Taken ->
                asked.settings.associateBy { it.name }
            is VideoSettings.Failed ->
                throw DesignVideoRefusedException(asked.reason)
        }
        // A picture to start from, if one was given. It must be a picture and it must still be here.
        val startImage = input.startImageId?.trim()?.takeIf { it.isNotEmpty() }
        // A start image is checked only when one is given. The model must advertise a setting
        // named "startImage", the artifact must still exist in this workspace, and its content
        // type must begin with "image/".
        if (startImage != null) {
            if ("startImage" !in taken) {
                throw DesignVideoSettingNotTakenException(model.name, "startImage")
            }
            val image = artifacts.storedOf(workspaceId, startImage)
                ?: throw DesignVideoRefusedException("The picture to start from is not here any more.")
            if (!image.contentType.startsWith("image/")) {
                throw DesignVideoRefusedException("A video starts from a picture, and that file is not one.")
            }
        }
        // Everything resolved and checked before a row exists, so nothing that cannot be made is queued.
        val filename = name ?: PictureFilenames.nameOf(prompt)
        // Seconds are checked as a choice on their text form. A model that offers fixed lengths
        // therefore accepts only those, while a non-choice "seconds" setting accepts any value.
        val length = takeChoice(taken, model, "seconds", input.seconds?.toString())?.toInt()
        val aspect = takeChoice(taken, model, "size", input.size)
        // Frames, fps, width and height are range-checked as Long by takeNumber and only then
        // narrowed to Int.
        val count = takeNumber(taken, model, "frames", input.frames?.toLong())?.toInt()
        val speed = takeNumber(taken, model, "fps", input.fps?.toLong())?.toInt()
        val wide = takeNumber(taken, model, "width", input.width?.toLong())?.toInt()
        val high = takeNumber(taken, model, "height", input.height?.toLong())?.toInt()
        // The seed arrives as text. seedOf refuses anything that is not a whole number before
        // takeNumber checks its range.
        val seed = takeNumber(taken, model, "seed", seedOf(input.seed))
        // Saving assigns the id that view() requires. A catalogId that is not numeric reaches
        // catalogs.resolve as null.
        val video = videos.save(
            DesignVideo(
                workspaceId = workspaceId,
                modelId = input.modelId.toLong(),
                modelName = model.name,
                prompt = prompt,
                name = filename,
                seconds = length,
                size = aspect,
                frames = count,
                fps = speed,
                width = wide,
                height = high,
                seed = seed,
                startImageId = startImage,
                requestedBy = currentName(),
                catalogId = catalogs.resolve(
                    workspaceId, DesignCatalogKind.VIDEO, input.catalogId?.toLongOrNull()
                )
            )
        )
        // The audit entry is written inside the same transaction as the saved row.
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Video queued in Design with ${model.name}"
        )
        // The queue is told only after the row is saved, so it receives a row that has an id.
        queue.queued(video)
        return view(video, queuedOrder())
    }

    /** Queue a finished video to be made larger. */
    @MutationMapping
    @Transactional
    fun queueDesignVideoUpscale(@Argument input: UpscaleDesignVideoInput): DesignVideoView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val model = models.model(input.modelId.toLong())
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw ModelNotFoundForWorkspaceException(input.modelId.toLong())
        if (model.kind != ModelKind.UPSCALE) {
            throw DesignVideoRefusedException("${model.name} is not an upscale model.")
        }
        // The bounds are inclusive, so a scale of 1.0 or 8.0 is accepted and 8.5 is refused.
        if (input.scale !in 1.0..8.0) {
            throw DesignVideoRefusedException("A video can be made 1 to 8 times larger.")
        }
        if (!settings.attachmentsEnabled()) {
            throw DesignVideoRefusedException(
                "A video is kept as an attachment, and attachments are turned off for this installation."
            )
        }
        // A source video from another workspace is treated as gone.
        val source = videos.findByIdOrNull(input.videoId.toLong())
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw DesignVideoRefusedException("The video to make larger is not here any more.")
        val stored = source.location
        // Finished means three things at once: a stored location, status DONE, and a file that the
        // store still has.
        if (stored == null || source.status != DesignVideoStatus.DONE || !store.exists(stored)) {
            throw DesignVideoRefusedException("Only a finished video can be made larger.")
        }
        // Nothing is made larger while the frame tools are unavailable.
        VideoFrames.unavailable()?.let { throw DesignVideoRefusedException(it) }
        // The target size and fps come from probing the stored file itself, not from the width,
        // height or fps recorded on the row.
        val shape = probed(stored)
        val (wide, high) = DesignVideoUpscaler.upscaledSize(shape.width, shape.height, input.scale)
        val ceiling = tuning.get(Tunable.VIDEO_UPSCALE_MAX_PIXELS)
        // The ceiling is compared with the longer side, not with the pixel count. If upscaledSize
        // gave 3840x2160 and the tunable were 3000, 3840 > 3000 would refuse the request.
        if (maxOf(wide, high) > ceiling) {
            throw DesignVideoTooLargeException(wide, high, ceiling)
        }
        // The upscale is a version of the root of the source's chain.
        val root = source.versionOf ?: source.id
        // Every version points at the chain's root, not at its immediate parent, while
        // upscaledFrom records the immediate source; upscaling video 7, itself a version of 3,
        // gives versionOf 3 and upscaledFrom 7. The probed fps is rounded, so 29.97 becomes 30.
        // Seconds, size and seed are not carried over.
        val video = videos.save(
            DesignVideo(
                workspaceId = workspaceId,
                modelId = input.modelId.toLong(),
                modelName = model.name,
                prompt = source.prompt,
                name = source.name,
                frames = source.frames,
                fps = Math.round(shape.fps).toInt(),
                width = wide,
                height = high,
                requestedBy = currentName(),
                versionOf = root,
                upscaledFrom = source.id,
                upscaler = input.algorithm?.trim()?.takeIf { it.isNotEmpty() },
                scale = input.scale,
                catalogId = source.catalogId
            )
        )
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Video ${source.name} queued to be made ${input.scale}x larger in Design with ${model.name}"
        )
        // Upscales go to the upscaler, not the main queue; queuedOrder tells the two lines apart
        // by whether upscaledFrom is set.
        upscaler.queued(video)
        return view(video, queuedOrder())
    }

    /** Probe a stored video from a temporary copy, which is removed afterwards. */
    private fun probed(stored: String): VideoFrames.Probe {
        // createTempFile already makes an empty file, which is why the copy below must replace an
        // existing file.
        val copy = Files.createTempFile("orknux-video-probe-", ".video")
        return try {
            // The store's stream is closed by use once the copy ends, before probing starts.
            store.open(stored).use {
                Files.copy(
                    it, copy, StandardCopyOption.REPLACE_EXISTING
                )
            }
            VideoFrames.probe(copy)
        } catch (failure: Exception) {
            throw DesignVideoRefusedException(
                "The video could not be read: ${failure.message ?: failure.javaClass.simpleName}"
            )
        } finally {
            // A failed delete is swallowed so that it cannot replace the probe's result or the
            // refusal.
            runCatching { Files.deleteIfExists(copy) }
        }
    }

    /** Stop a video that is waiting or being made. */
    @MutationMapping
    fun stopDesignVideo(@Argument workspaceId: Long, @Argument id: Long): DesignVideoView {
        // This mutation has no @Transactional, so the stop, the re-read and the notice each run on
        // their own.
        access.requireVisible(workspaceId)
        val video = videos.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: throw DesignVideoRefusedException("That video is not here any more.")
        val now = OffsetDateTime.now()
        // Any count other than 1 from videos.stop is taken to mean that the video has already left
        // a stoppable state.
        if (videos.stop(id, now) != 1) {
            throw DesignVideoRefusedException("This video is not waiting or being made any more.")
        }
        // The row is re-read to get the values that stop wrote; if it has vanished meanwhile, the
        // earlier copy is used.
        val stopped = videos.findByIdOrNull(id) ?: video
        // An upscale is told to the upscaler, any other video to the queue.
        if (stopped.upscaledFrom != null) upscaler.stopped(stopped) else queue.stopped(stopped)
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Video ${video.name} stopped in Design"
        )
        return view(stopped, queuedOrder())
    }

    /** Move a video, and every version of it, to another catalog at once. */
    @MutationMapping
    @Transactional
    fun moveDesignVideo(
        @Argument workspaceId: Long,
        @Argument id: Long,
        @Argument catalogId: Long
    ): DesignVideoView {
        // Moves the whole chain, the root and all its versions, so they never end up in different
        // catalogs.
        access.requireVisible(workspaceId)
        val video = videos.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: throw DesignVideoRefusedException("That video is not here any more.")
        // The target is looked up as a video catalog of this workspace.
        val into = catalogs.catalog(workspaceId, DesignCatalogKind.VIDEO, catalogId)
        val root = video.versionOf ?: requireNotNull(video.id)
        // The family is picked out of the workspace's full video list: the root row plus every row
        // whose versionOf is the root.
        val family = videos.findByWorkspaceIdOrderByRequestedAtDescIdDesc(workspaceId)
            .filter { it.id == root || it.versionOf == root }
        // When every member already sits in the target, nothing is saved and no audit entry is
        // written.
        if (family.any { it.catalogId != into.id }) {
            family.forEach { it.catalogId = into.id }
            videos.saveAll(family)
            auditRecorder.record(
                workspaceId,
                WorkspaceAuditCategory.WORKFLOW,
                "Video ${video.name} moved to ${into.name}"
            )
        }
        // Re-read after saveAll so the answer shows the stored catalog.
        return view(requireNotNull(videos.findByIdOrNull(id)), queuedOrder())
    }

    @MutationMapping
    @Transactional
    fun removeDesignVideo(@Argument workspaceId: Long, @Argument id: Long): Boolean {
        access.requireVisible(workspaceId)
        // A missing video, or one in another workspace, answers false rather than an error.
        val video = videos.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: return false
        // Only GENERATING blocks removal; a queued, stopped, failed or finished video is removed
        // directly.
        if (video.status == DesignVideoStatus.GENERATING) {
            throw DesignVideoRefusedException("This video is being made; stop it before removing it.")
        }
        // The row goes first, then any cached exports, then the stored files. A failure to remove
        // a file is ignored, so the call still answers true.
        videos.delete(video)
        exports.forget(id)
        video.location?.let { runCatching { store.remove(it) } }
        video.posterLocation?.let { runCatching { store.remove(it) } }
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Video ${video.filename ?: video.name} removed from Design"
        )
        return true
    }

    /** Export a finished video in the given format and answer where to fetch the file. */
    @MutationMapping
    fun exportDesignVideo(
        @Argument workspaceId: Long,
        @Argument id: Long,
        @Argument format: DesignVideoExportFormat
    ): DesignVideoExportView {
        access.requireVisible(workspaceId)
        val video = videos.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: throw DesignVideoRefusedException("That video is not here any more.")
        // The same finished test as for upscaling: status DONE and a location that the store still
        // has.
        if (video.status != DesignVideoStatus.DONE ||
            video.location?.let { store.exists(it) } != true
        ) {
            throw DesignVideoExportUnfinishedException()
        }
        // Exporting needs the frame tools, so it is refused with their stated reason when they are
        // unavailable.
        VideoFrames.unavailable()?.let { throw DesignVideoRefusedException(it) }
        val exported = exports.export(video, format)
        auditRecorder.record(
            workspaceId,
            WorkspaceAuditCategory.WORKFLOW,
            "Video ${video.name} exported as ${format.name} from Design"
        )
        // The URL points at the exported() endpoint with the format's extension. The size is sent
        // as a Double.
        return DesignVideoExportView(
            url = "/api/design-videos/$id/export/${format.extension}",
            filename = exported.filename,
            contentType = exported.contentType,
            sizeBytes = exported.sizeBytes.toDouble()
        )
    }

    @GetMapping("/api/design-videos/{id}/export/{extension}")
    @ResponseBody
    fun exported(
        @PathVariable id: Long,
        @PathVariable extension: String
    ): ResponseEntity<Resource> {
        // The path extension is lowercased before it is matched against each format's extension;
        // no match gives 404.
        val format = DesignVideoExportFormat.entries.find { it.extension == extension.lowercase() }
            ?: return ResponseEntity.notFound().build()
        // A video that cannot be seen answers 404, the same as one that does not exist.
        val video = videos.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return ResponseEntity.notFound().build()
        // Unfinished videos and missing frame tools also answer 404 here rather than an error
        // message.
        if (video.status != DesignVideoStatus.DONE ||
            video.location?.let { store.exists(it) } != true
        ) {
            return ResponseEntity.notFound().build()
        }
        if (VideoFrames.unavailable() != null) {
            return ResponseEntity.notFound().build()
        }
        // A failed export is answered with its message as plain text.
        val exported = try {
            // exports.export runs again for each download.
            exports.export(video, format)
        } catch (refused: RuntimeException) {
            // A RuntimeException from the export is answered with 422 and its message as plain
            // text, or an empty body when the message is null.
            return ResponseEntity
                .status(UNPROCESSABLE)
                .contentType(MediaType.TEXT_PLAIN)
                .body<Resource>(ByteArrayResource((refused.message ?: "").toByteArray()))
        }
        // The filename is written UTF-8 encoded into Content-Disposition as an attachment, and
        // nosniff keeps browsers to the declared content type. The stream opened on the exported
        // file is handed to Spring as the body.
        return ResponseEntity
            .ok()
            .contentType(MediaType.parseMediaType(exported.contentType))
            .header(
                "Content-Disposition",
                ContentDisposition.attachment()
                    .filename(exported.filename, Charsets.UTF_8)
                    .build()
                    .toString()
            )
            .header("Content-Length", exported.sizeBytes.toString())
            .header("X-Content-Type-Options", "nosniff")
            .body<Resource>(InputStreamResource(Files.newInputStream(exported.file)))
    }

    /** Serves the video file itself. */
    @GetMapping("/api/design-videos/{id}")
    @ResponseBody
    fun download(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        // Same visibility rule as the export endpoint: unseen or unknown ids answer 404.
        val video = videos.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return ResponseEntity.notFound().build()
        val stored = video.location
        if (stored == null || !store.exists(stored)) return ResponseEntity.notFound().build()
        // requireNotNull throws when a location is set but no filename was recorded. The content
        // type falls back to octet-stream and the size to 0.
        return downloads.serve(
            requireNotNull(video.filename),
            video.contentType ?: "application/octet-stream",
            video.sizeBytes ?: 0,
            stored
        )
    }

    /** Serves the video's poster picture. */
    @GetMapping("/api/design-videos/{id}/poster")
    @ResponseBody
    fun poster(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
        val video = videos.findByIdOrNull(id)
            ?.takeIf { access.canSee(it.workspaceId) }
            ?: return ResponseEntity.notFound().build()
        val stored = video.posterLocation
        if (stored == null || !store.exists(stored)) return ResponseEntity.notFound().build()
        // A poster with no recorded content type is served as PNG, and its filename is built from
        // the video's name and that type.
        val kind = video.posterContentType ?: "image/png"
        // The poster's size is found by reading the whole stored file; if that fails, 0 is sent.
        return downloads.serve(
            PictureFilenames.of(video.name, kind),
            kind,
            runCatching { store.open(stored).use { it.readAllBytes().size.toLong() } }.getOrDefault(0),
            stored
        )
    }

    /**
     * Maps each queued id to its zero-based place in its own line; new videos [11, 12] and
     * upscales [20] give {11:0, 12:1, 20:0}. Both lines are read across all workspaces, not just
     * the caller's.
     */
    private fun queuedOrder(): Map<Long, Int> {
        // Videos to make and videos to make larger each wait in a line of their own.
        val direct = videos.findByStatusAndUpscaledFromIsNullOrderByRequestedAtAscIdAsc(DesignVideoStatus.QUEUED)
        val scaling = videos.findByStatusAndUpscaledFromIsNotNullOrderByRequestedAtAscIdAsc(DesignVideoStatus.QUEUED)
        return listOf(direct, scaling)
            .flatMap { line -> line.mapIndexedNotNull { index, video -> video.id?.let { it to index } } }
            .toMap()
    }

    /**
     * Pairs the id of the workspace's default video catalog with a map from catalog id to name;
     * requireNotNull throws if the default has no id.
     */
    private fun filing(workspaceId: Long): Pair<Long, Map<Long, String>> =
        requireNotNull(catalogs.defaultOf(workspaceId, DesignCatalogKind.VIDEO).id) to
            catalogs.names(workspaceId, DesignCatalogKind.VIDEO)

    private fun view(
        video: DesignVideo,
        queued: Map<Long, Int>,
        named: Pair<Long, Map<Long, String>> = filing(video.workspaceId)
    ): DesignVideoView {
        // view() needs a saved row; an unsaved video throws here.
        val id = requireNotNull(video.id)
        val filed = video.catalogId ?: named.first
        // The start image URL is given only while that artifact can still be found in the
        // workspace.
        val start = video.startImageId?.let { artifacts.storedOf(video.workspaceId, it)?.view }
        // ahead is set only for QUEUED videos. progressSamplingOnly is true when remoteId starts
        // with "sdcpp:". The file and poster URLs appear only once a location exists. catalogName
        // is empty when the filed id is not in the map, and asOf is the server's current time.
        return DesignVideoView(
            id = id.toString(),
            status = video.status,
            name = video.name,
            prompt = video.prompt,
            modelId = video.modelId?.toString(),
            model = video.modelName,
            seconds = video.seconds,
            size = video.size,
            frames = video.frames,
            fps = video.fps,
            width = video.width,
            height = video.height,
            seed = video.seed?.toString(),
            startImageId = video.startImageId,
            startImageUrl = start?.url,
            requestedBy = video.requestedBy,
            requestedAt = video.requestedAt.toString(),
            startedAt = video.startedAt?.toString(),
            finishedAt = video.finishedAt?.toString(),
            reason = video.reason,
            progress = video.progress,
            progressSamplingOnly = video.remoteId?.startsWith("sdcpp:") == true,
            asOf = OffsetDateTime.now().toString(),
            ahead = if (video.status == DesignVideoStatus.QUEUED) queued[id] else null,
            url = video.location?.let { "/api/design-videos/$id" },
            posterUrl = video.posterLocation?.let { "/api/design-videos/$id/poster" },
            contentType = video.contentType,
            sizeBytes = video.sizeBytes?.toInt(),
            durationSeconds = video.durationSeconds,
            versionOf = video.versionOf?.toString(),
            upscaledFrom = video.upscaledFrom?.toString(),
            upscaler = video.upscaler,
            scale = video.scale,
            framesDone = video.framesDone,
            framesTotal = video.framesTotal,
            catalogId = filed.toString(),
            catalogName = named.second[filed].orEmpty()
        )
    }

    /**
     * A blank seed is none; "12a" is refused, and "-5" passes here to takeNumber's range check.
     */
    private fun seedOf(text: String?): Long? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return value.toLongOrNull() ?: throw DesignVideoRefusedException("A seed is a whole number.")
    }

    /**
     * A numeric setting, checked against what the server said it takes before a row exists. A setting the model
     * does not take is refused by name.
     */
    private fun takeNumber(
        taken: Map<String, VideoSetting>,
        model: LlmModelView,
        name: String,
        value: Long?
    ): Long? {
        // An absent value is not checked at all, so a setting the model lacks is refused only when
        // it is actually asked for.
        if (value == null) return null
        val setting = taken[name] ?: throw DesignVideoSettingNotTakenException(model.name, name)
        val least = setting.least
        val most = setting.most
        // Both bounds are optional and inclusive; with least 1 and most 120, 0 is refused and 120
        // is accepted.
        if ((least != null && value < least) || (most != null && value > most)) {
            throw DesignVideoRefusedException(
                "$value is outside what ${model.name} takes for $name: ${setting.least} to ${setting.most}."
            )
        }
        return value
    }

    /** A setting given as text: for a choice setting, one of the values the server said it takes. */
    private fun takeChoice(
        taken: Map<String, VideoSetting>,
        model: LlmModelView,
        name: String,
        value: String?
    ): String? {
        // Blank text counts as absent. Only CHOICE settings are checked against their list, so any
        // other kind accepts any text; " 1280x720 " is trimmed before being matched against the
        // choices.
        val chosen = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val setting = taken[name] ?: throw DesignVideoSettingNotTakenException(model.name, name)
        if (setting.kind == VideoSettingKind.CHOICE && chosen !in setting.choices) {
            throw DesignVideoRefusedException(
                "${model.name} takes $name as one of ${setting.choices.joinToString(", ")}."
            )
        }
        return chosen
    }

    /**
     * Bounds are passed on as text, and null stays null.
     */
    private fun settingView(setting: VideoSetting) = DesignVideoSettingView(
        name = setting.name,
        kind = setting.kind,
        choices = setting.choices,
        least = setting.least?.toString(),
        most = setting.most?.toString(),
        preset = setting.preset
    )

    /**
     * Unauthenticated and anonymous callers are recorded as "somebody".
     */
    private fun currentName(): String =
        SecurityContextHolder.getContext().authentication
            ?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }
            ?.name ?: "somebody"

    /**
     * NAME_LENGTH is compared with the trimmed name's length. UNPROCESSABLE is the status
     * exported() gives a failed export.
     */
    private companion object {
        /** The longest name a video may have. */
        const val NAME_LENGTH = 255

        /** The status a failed export is answered with. */
        const val UNPROCESSABLE = 422
    }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ModelUpscaleClient
import io.telrarel.orknux.connector.model.NegativePrompts
import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.task.TaskPictureRepository
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.TunableArithmetic
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.ArtifactKind
import io.telrarel.orknux.server.workflow.ArtifactView
import io.telrarel.orknux.server.workflow.ExecutionPictureRepository
import io.telrarel.orknux.server.workflow.PictureBin
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.server.workspace.ModelNotFoundForWorkspaceException
import io.telrarel.orknux.server.workspace.ModelNotImageException
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.util.Base64
import org.springframework.core.io.InputStreamResource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.ResponseBody
import tools.jackson.databind.ObjectMapper

/**
 * Design's pictures: drawing, editing, upscaling and harmonizing are queued as jobs and answered
 * at once with the job; the pictures themselves are served as files under
 * `/api/design-images/{id}`. Imports, unsaved versions, layers, catalogs, hosting and archives are
 * handled here too.
 */
@Controller
class DesignImageAPI(
    private val images: DesignImageRepository,
    private val jobs: DesignImageJobRepository,
    private val queue: DesignDrawQueue,
    private val models: ModelService,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val downloads: AttachmentDownloads,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val artifacts: WorkspaceArtifactAPI,
    private val upscaling: ModelUpscaleClient,
    private val mapper: ObjectMapper,
    private val tuning: Tuning,
    private val layers: DesignImageLayers,
    private val estimates: DesignImageEstimates,
    private val catalogs: DesignCatalogs,
    private val runPictures: ExecutionPictureRepository,
    private val taskPictures: TaskPictureRepository,
    private val pictureBin: PictureBin,
) {
    /** The image editor's tuned defaults, each with the reach its slider goes to. */
    @QueryMapping
    fun designImageEditorSettings(
        @Argument workspaceId: Long,
    ): ImageEditorSettingsView {
        access.requireVisible(workspaceId)
        return ImageEditorSettingsView(
            brush = tuning.get(Tunable.IMAGE_BRUSH_PIXELS),
            brushMost = Tunable.IMAGE_BRUSH_PIXELS.most ?: maxOf(500, tuning.get(Tunable.IMAGE_BRUSH_PIXELS)),
            blur = tuning.get(Tunable.IMAGE_BLUR_PIXELS),
            blurMost = Tunable.IMAGE_BLUR_PIXELS.most ?: maxOf(500, tuning.get(Tunable.IMAGE_BLUR_PIXELS)),
            blurFalloff = tuning.get(Tunable.IMAGE_BLUR_FALLOFF_PIXELS),
            blurFalloffMost =
                Tunable.IMAGE_BLUR_FALLOFF_PIXELS.most ?: maxOf(500, tuning.get(Tunable.IMAGE_BLUR_FALLOFF_PIXELS)),
            feather = tuning.get(Tunable.IMAGE_FEATHER_PIXELS),
            featherMost = Tunable.IMAGE_FEATHER_PIXELS.most ?: maxOf(256, tuning.get(Tunable.IMAGE_FEATHER_PIXELS)),
            layersMost = tuning.get(Tunable.IMAGE_LAYERS_MOST),
            brushOpacity = tuning.get(Tunable.IMAGE_BRUSH_OPACITY_PERCENT),
            brushHardness = tuning.get(Tunable.IMAGE_BRUSH_HARDNESS_PERCENT),
            markerOpacity = tuning.get(Tunable.IMAGE_MARKER_OPACITY_PERCENT),
        )
    }

    /**
     * Queue a picture to be drawn: refuse what cannot be drawn with the reason, otherwise save the
     * job and return it at once. The drawing itself is done by [DesignDrawQueue].
     */
    @MutationMapping
    @Transactional
    fun queueDesignImage(
        @Argument input: DrawDesignImageInput,
    ): DesignImageJobView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val modelId = input.modelId.toLong()
        // A model from another workspace is reported as not found, the same as a missing one.
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        // Only an image model draws pictures.
        if (model.kind != ModelKind.IMAGE) throw ModelNotImageException(model.name)
        val prompt = input.prompt.trim()
        // The prompt is trimmed first, so a prompt of only spaces is refused as empty.
        if (prompt.isEmpty()) throw DesignImageRefusedException("Say what the picture should be of.")
        val longest = settings.imageMaxPrompt()
        // The length is measured on the trimmed prompt, so a prompt exactly at the limit is still
        // accepted.
        if (prompt.length > longest) {
            throw DesignImageRefusedException("That description is too long to draw from; say it in under $longest characters.")
        }
        // Refused before queueing rather than once the picture has been drawn.
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A drawn picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        // The name is trimmed before its length is checked. A blank name means none, and the
        // picture is then named from its prompt.
        input.name.orNullIfBlank()?.let { if (it.length > NAME_LENGTH) throw DesignImageRefusedException("A picture's name is at most $NAME_LENGTH characters.") }
        val job =
            jobs.save(
                DesignImageJob(
                    workspaceId = workspaceId,
                    modelId = modelId,
                    modelName = model.name,
                    prompt = prompt,
                    size = input.size.orNullIfBlank(),
                    quality = input.quality.orNullIfBlank(),
                    style = input.style.orNullIfBlank(),
                    requestedBy = currentName(),
                    name = input.name.orNullIfBlank(),
                    negativePrompt = negativeFor(model, input.negativePrompt),
                    catalogId = catalogs.resolve(workspaceId, DesignCatalogKind.IMAGE, input.catalogId?.toLongOrNull()),
                ),
            )
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image queued in Design with ${model.name}")
        // The job is saved and audited before the queue hears of it, all inside this transaction.
        queue.queued(job)
        return view(job)
    }

    /**
     * Queue a change to a saved picture: the mask is stored as a file and the job keeps the
     * picture it changes as its source.
     */
    @MutationMapping
    @Transactional
    fun queueDesignImageEdit(
        @Argument input: EditDesignImageInput,
    ): DesignImageJobView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val modelId = input.modelId.toLong()
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.IMAGE) throw ModelNotImageException(model.name)
        val prompt = input.prompt.trim()
        if (prompt.isEmpty()) throw DesignImageRefusedException("Say what to change.")
        val longest = settings.imageMaxPrompt()
        if (prompt.length > longest) {
            throw DesignImageRefusedException("That description is too long to draw from; say it in under $longest characters.")
        }
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A drawn picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        val source =
            artifacts.storedOf(workspaceId, input.imageId)
                ?: throw DesignImageRefusedException("The picture to change is not here any more.")
        val mask =
            runCatching { Base64.getDecoder().decode(input.mask.substringAfter("base64,")) }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: throw DesignImageRefusedException("The selection could not be read; select again.")
        // Without a feather of its own, the tuned default is used.
        val feather = input.feather ?: tuning.get(Tunable.IMAGE_FEATHER_PIXELS)
        // A feather of 0 is allowed; the tuned default applies only when none is given.
        if (feather < 0) throw DesignImageRefusedException("A feather is 0 pixels or more.")
        val job =
            jobs.save(
                DesignImageJob(
                    workspaceId = workspaceId,
                    modelId = modelId,
                    modelName = model.name,
                    prompt = prompt,
                    requestedBy = currentName(),
                    name = input.name.orNullIfBlank(),
                    sourceId = input.imageId,
                    maskLocation = store.put(workspaceId, "mask.png", mask),
                    negativePrompt = negativeFor(model, input.negativePrompt),
                    feather = feather,
                ),
            )
        val name = source.view.name ?: source.view.filename
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Change to $name queued in Design with ${model.name}")
        queue.queued(job)
        return view(job)
    }

    /**
     * Queue a picture to be made [UpscaleDesignImageInput.scale] times larger by an upscale model;
     * at 1x it is only cleaned up.
     */
    @MutationMapping
    @Transactional
    fun queueDesignImageUpscale(
        @Argument input: UpscaleDesignImageInput,
    ): DesignImageJobView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val modelId = input.modelId.toLong()
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        if (model.kind != ModelKind.UPSCALE) throw DesignImageRefusedException("${model.name} is not an upscale model.")
        // Both ends of the range are allowed, and scale need not be a whole number; 1.0 means the
        // picture is only cleaned up.
        if (input.scale !in 1.0..8.0) throw DesignImageRefusedException("A picture can be made 1 to 8 times larger.")
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A drawn picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        val source =
            artifacts.storedOf(workspaceId, input.imageId)
                ?: throw DesignImageRefusedException("The picture to make larger is not here any more.")
        // No prompt is asked for: the source picture's own is carried over.
        val job =
            jobs.save(
                DesignImageJob(
                    workspaceId = workspaceId,
                    modelId = modelId,
                    modelName = model.name,
                    prompt = source.view.prompt,
                    requestedBy = currentName(),
                    sourceId = input.imageId,
                    upscaler = input.algorithm.orNullIfBlank(),
                    scale = input.scale,
                ),
            )
        val name = source.view.name ?: source.view.filename
        val tone =
            if (input.scale == 1.0) {
                "cleaned up"
            } else {
                "made ${input.scale}x larger"
            }
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "$name queued to be $tone in Design with ${model.name}")
        queue.queued(job)
        return view(job)
    }

    /**
     * Queue a picture to be lightly redrawn through an upscale-kind model (a Stable Diffusion
     * WebUI), guided by the prompt and held to the given strength.
     */
    @MutationMapping
    @Transactional
    fun queueDesignImageHarmonize(
        @Argument input: HarmonizeDesignImageInput,
    ): DesignImageJobView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val modelId = input.modelId.toLong()
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        // An image model is refused with a pointer toward the right kind of model. Any other kind
        // is refused as not an image model.
        when (model.kind) {
            ModelKind.UPSCALE -> {}
            ModelKind.IMAGE -> throw DesignImageRefusedException(
                "${model.name} redraws a picture whole. Harmonize redraws it lightly through a Stable Diffusion WebUI; " +
                    "choose one of its models.",
            )
            else -> throw ModelNotImageException(model.name)
        }
        // An empty prompt is allowed here, unlike drawing or editing.
        val prompt = input.prompt.trim()
        val longest = settings.imageMaxPrompt()
        if (prompt.length > longest) {
            throw DesignImageRefusedException("That description is too long to draw from; say it in under $longest characters.")
        }
        // Without a strength of its own, the installation's default is used.
        val strength = input.strength ?: settings.imageHarmonizeStrength()
        // Both ends of the range are allowed. When neither the input nor the installation gives a
        // strength, it stays null and is not checked.
        if (strength != null && strength !in 0.05..0.9) throw DesignImageRefusedException("A strength is between 0.05 and 0.9.")
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A drawn picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        val source =
            artifacts.storedOf(workspaceId, input.imageId)
                ?: throw DesignImageRefusedException("The picture to harmonize is not here any more.")
        val job =
            jobs.save(
                DesignImageJob(
                    workspaceId = workspaceId,
                    modelId = modelId,
                    modelName = model.name,
                    prompt = prompt,
                    requestedBy = currentName(),
                    sourceId = input.imageId,
                    checkpoint = input.checkpoint.orNullIfBlank(),
                    strength = strength,
                    negativePrompt = negativeFor(model, input.negativePrompt),
                ),
            )
        val name = source.view.name ?: source.view.filename
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "$name queued to be harmonized in Design with ${model.name}")
        queue.queued(job)
        return view(job)
    }

    /**
     * What harmonizing with a model offers: whether it can at all (only an upscale-kind model
     * can), the default strength, and the model's checkpoints - or why they could not be read.
     */
    @QueryMapping
    fun designHarmonizeOptions(
        @Argument workspaceId: Long,
        @Argument modelId: Long,
    ): HarmonizeOptionsView {
        access.requireVisible(workspaceId)
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        val strength = settings.imageHarmonizeStrength()
        // A model that is not upscale-kind is reported as unable to harmonize, with no checkpoints
        // and no reason.
        if (model.kind != ModelKind.UPSCALE) {
            return HarmonizeOptionsView(false, strength, emptyList(), null, null)
        }
        return when (val offered = upscaling.checkpoints(modelId)) {
            is ModelUpscaleClient.Checkpoints.Offered ->
                HarmonizeOptionsView(
                    strengthTaken = true,
                    strength = strength,
                    checkpoints = offered.titles,
                    preferredCheckpoint = offered.preferred,
                    reason = null,
                )
            is ModelUpscaleClient.Checkpoints.Failed ->
                HarmonizeOptionsView(
                    strengthTaken = true,
                    strength = strength,
                    checkpoints = emptyList(),
                    preferredCheckpoint = null,
                    reason = offered.reason,
                )
        }
    }

    /**
     * The upscale algorithms a model offers, with those that restore a picture rather than
     * enlarge it picked out; where the list could not be read, the reason instead.
     */
    @QueryMapping
    fun designUpscaleAlgorithms(
        @Argument workspaceId: Long,
        @Argument modelId: Long,
    ): UpscaleAlgorithmsView {
        access.requireVisible(workspaceId)
        val model =
            models
                .model(modelId)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw ModelNotFoundForWorkspaceException(modelId)
        val offered = upscaling.algorithms(modelId)
        return when (offered) {
            is ModelUpscaleClient.Algorithms.Offered ->
                UpscaleAlgorithmsView(
                    names = offered.names,
                    preferred = offered.preferred,
                    reason = null,
                    restorers = offered.names.filter { it.contains(RESTORING) },
                )
            is ModelUpscaleClient.Algorithms.Failed ->
                UpscaleAlgorithmsView(
                    names = emptyList(),
                    preferred = model.modelId,
                    reason = offered.reason,
                    restorers = emptyList(),
                )
        }
    }

    /**
     * Bring a picture in from outside onto the Images page - and where it is a Design archive
     * ([ImportDesignImageInput.archive]), also the settings and layers the archive carries (see
     * [DesignArchive]).
     */
    @MutationMapping
    @Transactional
    fun importDesignImage(
        @Argument input: ImportDesignImageInput,
    ): ArtifactView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        val filed = catalogs.resolve(workspaceId, DesignCatalogKind.IMAGE, input.catalogId?.toLongOrNull())
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        // The installation's limit is in megabytes and is turned into bytes here; for example, 10
        // MB gives 10 * 1024 * 1024 = 10485760 bytes.
        val maxBytes = settings.maxFileSizeMb() * 1024 * 1024
        // The layer limit (plus the picture itself) is handed to the reader, so an over-full
        // archive is refused while it is read.
        val archived =
            input.archive
                .orNullIfBlank()
                ?.let {
                    // The limit passed to the reader is the tuned layer limit plus one for the
                    // picture itself. TunableArithmetic.plus is used rather than a bare + on the
                    // tuned value.
                    DesignArchive.read(mapper, decodedPicture(it), maxBytes, TunableArithmetic.plus(tuning.get(Tunable.IMAGE_LAYERS_MOST), 1))
                }
        // An archive's own picture takes precedence over the image field. That field is needed
        // only when no archive is given.
        val bytes = archived?.image ?: decodedPicture(input.image.orNullIfBlank() ?: throw DesignImageRefusedException("There is no file to import."))

        // The size is checked against the installation's upload rule before the content type is
        // read. An unnamed import is spoken of as "That picture".
        settings.requireUploadable(input.name.orNullIfBlank() ?: "That picture", bytes.size)
        val contentType = pictureTypeOf(bytes) ?: throw DesignImageRefusedException("That file is not a picture this can keep: a PNG, JPEG, WebP or GIF.")
        val project = archived?.project
        // The name comes from the input first, then from the archive's project, and is cut to 255
        // characters. Without either, the picture is called "Imported picture".
        val name = (input.name.orNullIfBlank() ?: project?.name)?.take(NAME_LENGTH) ?: "Imported picture"
        val filename = PictureFilenames.of(name, contentType)
        // Linked to a model only where one of this workspace's image models has the archive's
        // model name.
        val drawnWith = project?.model?.let { called -> models.models(workspaceId).firstOrNull { it.name == called && it.kind == ModelKind.IMAGE } }
        val saved =
            images.save(
                DesignImage(
                    workspaceId = workspaceId,
                    modelId = drawnWith?.id,
                    modelName = project?.model?.take(NAME_LENGTH) ?: IMPORTED,
                    // Without a prompt given or carried, the picture's name stands in.
                    prompt = input.prompt.orNullIfBlank() ?: project?.prompt ?: name,
                    size = project?.size?.take(40),
                    quality = project?.quality?.take(40),
                    style = project?.style?.take(40),
                    filename = filename,
                    contentType = contentType,
                    sizeBytes = bytes.size.toLong(),
                    location = store.put(workspaceId, filename, bytes),
                    drawnBy = project?.drawnBy?.take(NAME_LENGTH) ?: currentName(),
                    name = name,
                    catalogId = filed,
                ),
            )
        // The archive's layers are checked like any others and kept under the new picture.
        archived?.layers?.takeIf { it.isNotEmpty() }?.let {
            val inputs =
                it.map { layer ->
                    DesignImageLayerInput(layer.name, layer.visible, layer.picture, Base64.getEncoder().encodeToString(layer.png))
                }
            // Archive layers are converted back to base64 inputs so they go through the same
            // checks as layers sent from the editor. They are checked against the imported
            // picture's own size.
            val read = layersOf(inputs, bytes)
            // Layers are stored under the new picture's "DESIGN-" id. This is the same key the
            // archive and layer queries read them by.
            layers.keep(workspaceId, "DESIGN-${saved.id}", read)
        }
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $filename imported into Design")
        return artifacts.describe(saved)
    }

    /**
     * Keep a change made in the image editor: the flattened picture is saved as an unsaved
     * version of the picture it was made to, with its layers, and a job already marked drawn
     * records the change. The version keeps the model the picture was drawn with.
     */
    @MutationMapping
    @Transactional
    fun keepDesignImageChange(
        @Argument input: KeepDesignImageChangeInput,
    ): DesignImageJobView {
        val workspaceId = input.workspaceId.toLong()
        access.requireVisible(workspaceId)
        if (!settings.attachmentsEnabled()) {
            throw DesignImageRefusedException(
                "A picture is kept as an attachment, and attachments are turned off for this installation.",
            )
        }
        val change = input.change.trim()
        if (change.isEmpty()) throw DesignImageRefusedException("Say what was changed.")
        if (change.length > NAME_LENGTH) {
            throw DesignImageRefusedException("What was changed is said in at most $NAME_LENGTH characters.")
        }
        val source =
            artifacts.storedOf(workspaceId, input.imageId)
                ?: throw DesignImageRefusedException("The picture to change is not here any more.")
        // A data URL prefix is cut at "base64,". Bad base64 and an empty result are both refused
        // the same way.
        val bytes =
            runCatching { Base64.getDecoder().decode(input.image.substringAfter("base64,")) }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: throw DesignImageRefusedException("The changed picture could not be read.")
        // The size limit is checked on the decoded bytes before anything is stored.
        if (bytes.size > settings.maxFileSizeMb() * 1024 * 1024) throw DesignImageRefusedException("That picture is larger than this installation keeps.")
        val contentType = pictureTypeOf(bytes) ?: throw DesignImageRefusedException("That file is not a picture this can keep: a PNG, JPEG, WebP or GIF.")
        // Layers are checked before anything is written.
        val kept = input.layers?.let { layersOf(it, bytes) }

        val name = source.view.name ?: PictureFilenames.nameOf(source.view.prompt)
        val filename = PictureFilenames.of(name, contentType)
        val drawnWith = source.view.drawnWith
        val version =
            images.save(
                DesignImage(
                    workspaceId = workspaceId,
                    modelId = drawnWith?.modelId?.toLongOrNull(),
                    modelName = drawnWith?.model ?: IMAGE_EDITOR,
                    prompt = source.view.prompt,
                    filename = filename,
                    contentType = contentType,
                    sizeBytes = bytes.size.toLong(),
                    location = store.put(workspaceId, filename, bytes),
                    drawnBy = currentName(),
                    name = name,
                    versionOf = source.view.versionOf ?: input.imageId,
                ),
            )
        // Layers are stored under the new version's id, not the source picture's.
        if (!kept.isNullOrEmpty()) layers.keep(workspaceId, "DESIGN-${version.id}", kept)
        // This job has no modelId, since the image editor is not a model.
        val job =
            jobs.save(
                DesignImageJob(
                    workspaceId = workspaceId,
                    modelName = IMAGE_EDITOR,
                    prompt = change,
                    requestedBy = currentName(),
                    // Nothing is left to draw: the job is recorded as drawn.
                    status = DesignImageJobStatus.DRAWN,
                    startedAt = OffsetDateTime.now(),
                    imageId = version.id,
                    name = name,
                    sourceId = input.imageId,
                ),
            )
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Change to $name made in Design: $change")
        return view(job)
    }

    /** What kind of picture the bytes are, read from their first bytes rather than a file name. */
    private fun pictureTypeOf(bytes: ByteArray): String? =
        when {
            // Each check looks only at leading signature bytes, so a file's name or declared type
            // plays no part. A PNG starts with 0x89 then "PNG", a JPEG with FF D8 FF, and a GIF
            // with "GIF8".
            bytes.startsWithHead(0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
            bytes.startsWithHead(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            bytes.startsWithHead('G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
            // A WebP file is a RIFF container: "RIFF" in bytes 0 to 3, a length in bytes 4 to 7,
            // then "WEBP" in bytes 8 to 11. The size check comes first so the String read at
            // offset 8 never runs past a short array.
            bytes.size >= 12 &&
                bytes.startsWithHead('R'.code, 'I'.code, 'F'.code, 'F'.code) &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }

    /**
     * The layers sent with a picture, checked: their count, the picture itself as the lowest and
     * only picture layer, PNG pixels the size of the flattened picture, and their names.
     */
    private fun layersOf(
        given: List<DesignImageLayerInput>,
        flattened: ByteArray,
    ): List<LayerPixels> {
        if (given.isEmpty()) return emptyList()
        val most = tuning.get(Tunable.IMAGE_LAYERS_MOST)
        // The first layer is the picture itself, so only the layers above it count toward the
        // limit. With a limit of 8, up to 9 layers are accepted.
        if (given.size - 1 > most) throw DesignImageRefusedException("A picture keeps at most $most layers over it.")
        // Exactly one layer may be the picture, and it must be first. A list with no picture
        // layer, or with a second one further up, is refused.
        if (!(given.first().picture && given.drop(1).none { it.picture })) {
            throw DesignImageRefusedException("The picture itself is the lowest layer, and the only one.")
        }
        // Every layer is compared against the flattened picture's width and height. A flattened
        // picture that cannot be read refuses all its layers.
        val size = PictureScaling.read(flattened)?.let { it.width to it.height } ?: throw DesignImageRefusedException("The changed picture could not be read.")
        val maxBytes = settings.maxFileSizeMb() * 1024 * 1024
        return given.map { layer ->
            val png =
                runCatching { Base64.getDecoder().decode(layer.image.substringAfter("base64,")) }
                    .getOrNull()?.takeIf { png -> png.isNotEmpty() && pictureTypeOf(png) == "image/png" }
                    ?: throw DesignImageRefusedException("A layer could not be read; layers are kept as PNG.")
            if (png.size > maxBytes) throw DesignImageRefusedException("A layer is larger than this installation keeps.")
            val read = PictureScaling.read(png) ?: throw DesignImageRefusedException("A layer could not be read; layers are kept as PNG.")
            if (read.width to read.height != size) throw DesignImageRefusedException("Every layer is the picture's own size.")
            val name = layer.name?.trim()?.takeIf { it.isNotEmpty() }
            // Only the picture layer may go without a name. A name of only spaces counts as no
            // name.
            if (!layer.picture && name == null) throw DesignImageRefusedException("Every layer has a name.")
            if (name != null && name.length > NAME_LENGTH) throw DesignImageRefusedException("A layer's name is at most $NAME_LENGTH characters.")
            LayerPixels(name, layer.visible, layer.picture, png)
        }
    }

    /** The layers a picture keeps; none for a picture that is not here. */
    @QueryMapping
    fun designImageLayers(
        @Argument workspaceId: Long,
        @Argument imageId: String,
    ): List<DesignImageLayerView> {
        access.requireVisible(workspaceId)
        // A picture that is not in this workspace gets no layers, even if layers are stored under
        // its id.
        if (artifacts.storedOf(workspaceId, imageId) == null) return emptyList()
        return layers.of(workspaceId, imageId).map {
            DesignImageLayerView(
                id = requireNotNull(it.id).toString(),
                name = it.name,
                visible = it.visible,
                picture = it.picture,
                url = "/api/design-image-layers/${it.id}",
            )
        }
    }

    /** A layer's pixels, for whoever can see its workspace. */
    @GetMapping("/api/design-image-layers/{id}")
    @ResponseBody
    fun layer(
        @PathVariable id: Long,
    ): ResponseEntity<InputStreamResource> {
        val layer = layers.byId(id)
        // A layer is served only when its workspace is visible and its file still exists. Every
        // failure gives 404.
        if (layer == null || !access.canSee(layer.workspaceId) || !store.exists(layer.location)) {
            return ResponseEntity.notFound().build()
        }
        return downloads.serve("layer-$id.png", "image/png", layer.sizeBytes, layer.location)
    }

    /**
     * The queue, oldest first: what is waiting, being drawn or has failed. Jobs made on an
     * existing picture (those with a source) are left out.
     */
    @QueryMapping
    fun designImageQueue(
        @Argument workspaceId: Long,
    ): List<DesignImageJobView> {
        access.requireVisible(workspaceId)
        // Only QUEUED, DRAWING and FAILED jobs are listed, so stopped and drawn jobs never appear
        // here.
        return jobs
            .findByWorkspaceIdAndStatusInOrderByRequestedAtAscIdAsc(workspaceId, SHOWN)
            .filter { it.sourceId == null }
            .map { view(it) }
    }

    /** One job, looked up by the id a queued request returned (another workspace's or missing: `null`). */
    @QueryMapping
    fun designImageJob(
        @Argument workspaceId: Long,
        @Argument id: Long,
    ): DesignImageJobView? {
        access.requireVisible(workspaceId)
        return jobs
            .findByIdOrNull(id)
            ?.takeIf { it.workspaceId == workspaceId }
            ?.let { view(it) }
    }

    /**
     * The jobs made on a picture and on its unsaved versions, newest first. A drawn job is shown
     * only while the version it drew is still unsaved.
     */
    @QueryMapping
    fun designImageHistory(
        @Argument workspaceId: Long,
        @Argument imageId: String,
    ): List<DesignImageJobView> {
        access.requireVisible(workspaceId)
        // The unsaved versions of this picture are collected as numeric ids. Drawn jobs are kept
        // only when they point at one of these.
        val versions = images.findByWorkspaceIdAndVersionOf(workspaceId, imageId).mapNotNull { it.id }.toSet()
        // Jobs refer to pictures by "DESIGN-" ids, so the versions are mapped to that form and the
        // picture's own id is added.
        val over = versions.map { "DESIGN-$it" } + imageId
        return jobs
            .findByWorkspaceIdAndSourceIdInOrderByRequestedAtDescIdDesc(workspaceId, over)
            .filterNot { it.status == DesignImageJobStatus.DRAWN && it.imageId !in versions }
            .map { view(it) }
    }

    /** Take a job off the queue, unless it is being drawn. */
    @MutationMapping
    @Transactional
    fun dismissDesignImageJob(
        @Argument id: Long,
    ): Boolean {
        // A job that is missing and one in a workspace the caller cannot see both give false, so
        // they cannot be told apart.
        val job = jobs.findByIdOrNull(id)?.takeIf { access.canSee(it.workspaceId) } ?: return false
        if (job.status == DesignImageJobStatus.DRAWING) {
            throw DesignImageRefusedException("This picture is being drawn and cannot be taken off now.")
        }
        // A failed or stopped job is deleted the same way but leaves no audit entry.
        jobs.delete(job)
        // Only a job still waiting is audited when taken off.
        if (job.status == DesignImageJobStatus.QUEUED) {
            auditRecorder.record(job.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Queued image taken off in Design")
        }
        return true
    }

    /** Stop a job that is waiting or being drawn. */
    @MutationMapping
    fun stopDesignImageJob(
        @Argument workspaceId: Long,
        @Argument id: Long,
    ): DesignImageJobView {
        access.requireVisible(workspaceId)
        val job =
            jobs
                .findByIdOrNull(id)
                ?.takeIf { it.workspaceId == workspaceId }
                ?: throw DesignImageRefusedException("That picture is not here any more.")
        // stop returns how many rows it changed. Anything but exactly one means the job had
        // already left the waiting and drawing states, which the lookup above does not see.
        if (jobs.stop(id) != 1) {
            throw DesignImageRefusedException("This picture is not waiting or being drawn any more.")
        }
        // The job is read again to get its stopped state. If it has gone by then, the copy read
        // before stopping is used.
        val stopped = jobs.findByIdOrNull(id) ?: job

        // The queue is told only after the stored status has changed.
        queue.stopped(stopped)
        val name = job.name ?: PictureFilenames.nameOf(job.prompt)
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $name stopped in Design")
        return view(stopped)
    }

    /**
     * Rename a picture. Its filename follows the new name, and a hosted copy is renamed with it;
     * where the file is stored does not change.
     */
    @MutationMapping
    @Transactional
    fun renameDesignImage(
        @Argument workspaceId: Long,
        @Argument id: String,
        @Argument name: String,
    ): ArtifactView {
        access.requireVisible(workspaceId)
        // An id is accepted with or without the "DESIGN-" prefix. A non-numeric id, a missing
        // picture and one in another workspace all give the same refusal.
        val image = id.removePrefix("DESIGN-").toLongOrNull()?.let(images::findByIdOrNull)?.takeIf { it.workspaceId == workspaceId }
        if (image == null) throw DesignImageRefusedException("That picture is not here any more.")

        val called = name.trim()
        if (called.isEmpty()) throw DesignImageRefusedException("A picture needs a name.")
        if (called.length > NAME_LENGTH) throw DesignImageRefusedException("A picture's name is at most $NAME_LENGTH characters.")
        // An unchanged name is not a rename and is not audited.
        if (called != image.name) {
            val before = image.name ?: PictureFilenames.nameOf(image.prompt)
            image.name = called
            // The filename is rebuilt from the new name and the unchanged content type. The stored
            // location stays the same.
            image.filename = PictureFilenames.of(called, image.contentType)
            images.save(image)
            // The hosted copy is renamed with it, so its filename stays in step.
            artifacts.hostRenamed(requireNotNull(image.id), image.filename)
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $before renamed to $called in Design")
        }
        return artifacts.describe(image)
    }

    /**
     * Save an unsaved version: over the picture it was made from, or, as a copy, as a picture of
     * its own named after that one with " (copy)" added. The picture's other unsaved versions are
     * discarded afterwards.
     */
    @MutationMapping
    @Transactional
    fun saveDesignImageVersion(
        @Argument workspaceId: Long,
        @Argument id: String,
        @Argument asCopy: Boolean?,
    ): ArtifactView {
        access.requireVisible(workspaceId)
        val version =
            id.removePrefix("DESIGN-")
                .toLongOrNull()
                ?.let(images::findByIdOrNull)
                ?.takeIf { it.workspaceId == workspaceId && it.versionOf != null }
                ?: throw DesignImageRefusedException("There is no unsaved change to save.")

        // The takeIf above only lets through records with a versionOf, so this never fails.
        val of = requireNotNull(version.versionOf)
        val asNew = asCopy == true
        // Failed and stopped jobs are cleared before the version record changes or is deleted.
        // Once it does, they could no longer be found through the version.
        forgetUndrawn(workspaceId, of)
        val kept =
            when {
                asNew -> {
                    // The copy is a picture of its own, filed in the catalog of the one it was
                    // made from.
                    val from = artifacts.storedOf(workspaceId, of)?.view
                    // Clearing versionOf makes the copy a picture of its own. The discard below
                    // then no longer finds it among the versions.
                    version.versionOf = null
                    version.catalogId = artifacts.catalogOf(workspaceId, of)
                    // The copy is named after the picture it came from when that one is still
                    // present. Otherwise it uses the version's own name or one drawn from the
                    // prompt, then adds " (copy)".
                    version.name = "${from?.name ?: version.name ?: PictureFilenames.nameOf(version.prompt)} (copy)"
                    version.filename = PictureFilenames.of(requireNotNull(version.name), version.contentType)
                    artifacts.describe(images.save(version))
                }

                // The version's bytes replace the picture's, its layers move onto the picture, and
                // the version record is dropped.
                else -> {
                    // Saving over the picture needs the picture to still exist. If it is gone, the
                    // user is told to save as a copy instead.
                    if (!artifacts.replaceBytes(workspaceId, of, version.location, version.contentType, version.sizeBytes)) {
                        throw DesignImageRefusedException(
                            "The picture these changes were made to is not here any more; save them as a copy.",
                        )
                    }
                    // The layers are moved before the version record is deleted, so they are not
                    // orphaned under an id that no longer exists.
                    layers.move(workspaceId, "DESIGN-${version.id}", of)
                    images.delete(version)
                    requireNotNull(artifacts.storedOf(workspaceId, of)).view
                }
            }
        // Any other unsaved versions of the same picture are dropped once one has been kept.
        discard(workspaceId, of)
        val what = kept.name ?: kept.filename
        // asCopy is null or false in every case except an explicit true, so null saves over the
        // picture.
        val tone = if (asCopy == true) "saved as $what" else "to $what saved"
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Changes $tone in Design")
        return kept
    }

    /** Move a picture into another image catalog of the workspace. */
    @MutationMapping
    @Transactional
    fun moveDesignImage(
        @Argument workspaceId: Long,
        @Argument id: String,
        @Argument catalogId: Long,
    ): ArtifactView {
        access.requireVisible(workspaceId)
        val into = catalogs.catalog(workspaceId, DesignCatalogKind.IMAGE, catalogId)
        val found = artifacts.storedOf(workspaceId, id)?.view
        found ?: throw DesignImageRefusedException("That picture is not here any more.")

        // Moving into the catalog the picture is already in is accepted without a change or an
        // audit entry.
        if (artifacts.catalogOf(workspaceId, id) != into.id) {
            if (!artifacts.fileIn(workspaceId, id, requireNotNull(into.id))) {
                throw DesignImageRefusedException("Only a picture on the Images page is filed in an image catalog.")
            }
            val name = found.name ?: found.filename
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $name moved to ${into.name}")
        }
        // The view is built with the new catalog's id and name rather than read back from storage.
        return requireNotNull(artifacts.storedOf(workspaceId, id)).view.copy(catalogId = into.id.toString(), catalogName = into.name)
    }

    /** Host a picture saved in Design as a workflow artifact; the hosted artifact is returned. */
    @MutationMapping
    @Transactional
    fun hostDesignImage(
        @Argument workspaceId: Long,
        @Argument id: String,
    ): ArtifactView {
        access.requireVisible(workspaceId)
        val (host, made) =
            artifacts.host(workspaceId, id)
                ?: throw DesignImageRefusedException("Only a picture saved in Design can be hosted as an artifact, and that one is not here.")

        // Audited only when the hosted artifact was newly made.
        if (made) {
            val image = requireNotNull(artifacts.storedOf(workspaceId, id)).view
            val what = image.name ?: image.filename
            auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $what hosted as artifact")
        }
        // The hosted artifact is returned under its "SAVED-" id, not the Design picture's id.
        return requireNotNull(artifacts.storedOf(workspaceId, "SAVED-${host.id}")).view
    }

    /** Stop hosting a picture as an artifact; `false` where it was not hosted. */
    @MutationMapping
    @Transactional
    fun unhostDesignImage(
        @Argument workspaceId: Long,
        @Argument id: String,
    ): Boolean {
        access.requireVisible(workspaceId)
        if (artifacts.unhost(workspaceId, id) == null) return false
        val image = artifacts.storedOf(workspaceId, id)?.view
        // The audit text falls back from the name to the filename to the raw id, since the picture
        // may no longer be found.
        val what = image?.name ?: image?.filename ?: id
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $what no longer hosted as artifact")
        return true
    }

    /** Drop a picture's unsaved versions without keeping them; `true` where there were any. */
    @MutationMapping
    @Transactional
    fun discardDesignImageVersions(
        @Argument workspaceId: Long,
        @Argument id: String,
    ): Boolean {
        access.requireVisible(workspaceId)
        return discard(workspaceId, id) > 0
    }

    /** Sends a picture to the recycle bin: Design's (DESIGN-n), a run's (IMAGE-n) or a task's (TASK-n). */
    @MutationMapping
    @Transactional
    fun deletePicture(
        @Argument workspaceId: Long,
        @Argument id: String,
    ): Boolean {
        access.requireVisible(workspaceId)
        val kind = ArtifactKind.entries.firstOrNull { id.startsWith("${it.name}-") }
        val number = id.substringAfter('-').toLongOrNull()
        val location = number?.let {
            when (kind) {
                ArtifactKind.DESIGN -> images.findByIdOrNull(it)?.takeIf { p -> p.workspaceId == workspaceId }
                    ?.also { p -> pictureBin.bin(p); images.delete(p) }?.location
                ArtifactKind.IMAGE -> runPictures.findByIdOrNull(it)?.takeIf { p -> p.workspaceId == workspaceId }
                    ?.also { p -> pictureBin.bin(p); runPictures.delete(p) }?.location
                ArtifactKind.TASK -> taskPictures.findByIdOrNull(it)?.takeIf { p -> p.workspaceId == workspaceId }
                    ?.also { p -> pictureBin.bin(p); taskPictures.delete(p) }?.location
                else -> null
            }
        } ?: throw DesignImageRefusedException("That picture is not here any more.")
        runCatching { store.remove(location) }
        layers.forget(workspaceId, "${kind?.name}-$number")
        auditRecorder.record(workspaceId, WorkspaceAuditCategory.WORKFLOW, "Image $id deleted")
        return true
    }

    /** Deletes the failed and stopped jobs made on a picture and on its unsaved versions. */
    private fun forgetUndrawn(
        workspaceId: Long,
        of: String,
    ) {
        // Versions are turned into "DESIGN-" ids because that is how jobs record their source.
        val versions = images.findByWorkspaceIdAndVersionOf(workspaceId, of).map { "DESIGN-${it.id}" }
        val undrawn =
            jobs
                .findByWorkspaceIdAndSourceIdInOrderByRequestedAtDescIdDesc(workspaceId, versions + of)
                .filter { it.status == DesignImageJobStatus.FAILED || it.status == DesignImageJobStatus.STOPPED }
        jobs.deleteAll(undrawn)
    }

    /** Deletes a picture's unsaved versions with their files and layers; returns how many there were. */
    private fun discard(
        workspaceId: Long,
        of: String,
    ): Int {
        // Jobs are cleared first, while the versions still exist and can be used to find them.
        forgetUndrawn(workspaceId, of)
        val versions = images.findByWorkspaceIdAndVersionOf(workspaceId, of)
        // The record is deleted before the file is removed. A file that cannot be removed then
        // leaves nothing that still points at it.
        versions.forEach {
            images.delete(it)
            // A file that cannot be removed does not stop the rest.
            runCatching { store.remove(it.location) }
            layers.forget(workspaceId, "DESIGN-${it.id}")
        }
        return versions.size
    }

    /**
     * A picture as a Design archive: the picture, what it was drawn with, and its layers (see
     * [DesignArchive]), named after the picture.
     */
    @GetMapping("/api/workspaces/{workspaceId}/design/archive/{artifactId}")
    @ResponseBody
    fun archive(
        @PathVariable workspaceId: Long,
        @PathVariable artifactId: String,
    ): ResponseEntity<ByteArray> {
        // A workspace the caller cannot see gives 404, not 403, so it cannot be told apart from
        // one that does not exist.
        if (!access.canSee(workspaceId)) return ResponseEntity.notFound().build()
        val stored = artifacts.storedOf(workspaceId, artifactId)
        // A record whose file is no longer in the store gives 404 rather than an empty archive.
        if (stored == null || !store.exists(stored.location)) return ResponseEntity.notFound().build()
        val view = stored.view
        val drawnWith = view.drawnWith
        val project =
            DesignArchive.Project(
                view.name ?: PictureFilenames.nameOf(view.prompt),
                view.prompt,
                drawnWith?.model,
                drawnWith?.size,
                drawnWith?.quality,
                drawnWith?.style,
                drawnWith?.drawnBy,
                view.drawnAt,
            )
        val bytes = store.open(stored.location).use { it.readBytes() }
        val layerPixels = layers.pixelsOf(workspaceId, artifactId).map { DesignArchive.Layer(it.name, it.visible, it.picture, it.png) }
        val archive = DesignArchive.write(mapper, project, bytes, stored.contentType, layerPixels)
        // The filename is built as if for a PNG so the usual naming rules apply, then the
        // extension is swapped for ".orkx". The file is sent as a zip.
        val filename = PictureFilenames.of(view.name ?: PictureFilenames.nameOf(view.prompt), "image/png").substringBeforeLast('.') + ".orkx"
        return ResponseEntity
            .ok()
            .contentType(MediaType.parseMediaType("application/zip"))
            .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(filename, Charsets.UTF_8).build().toString())
            .body(archive)
    }

    /** A Design picture's file, for whoever can see its workspace. */
    @GetMapping("/api/design-images/{id}")
    @ResponseBody
    fun download(
        @PathVariable id: Long,
    ): ResponseEntity<InputStreamResource> {
        val image = images.findByIdOrNull(id)
        // A missing record, a workspace the caller cannot see and a missing file all give the same
        // 404.
        if (image == null || !access.canSee(image.workspaceId) || !store.exists(image.location)) return ResponseEntity.notFound().build()
        return downloads.serve(image.filename, image.contentType, image.sizeBytes, image.location)
    }

    /** `ahead` only for a job still waiting - anywhere else it has no queue to be in. */
    private fun view(job: DesignImageJob): DesignImageJobView {
        val ahead =
            if (job.status == DesignImageJobStatus.QUEUED) {
                // The position is counted among the queued jobs of every workspace, oldest first,
                // so 0 means next to be drawn. A job not found in that list gets no position
                // rather than -1.
                jobs.findByStatusOrderByRequestedAtAscIdAsc(DesignImageJobStatus.QUEUED).indexOfFirst { it.id == job.id }.takeIf { it >= 0 }
            } else {
                null
            }

        val now = OffsetDateTime.now()
        val wait = estimates.waitOf(job, now)
        return DesignImageJobView(
            requireNotNull(job.id).toString(),
            job.status,
            job.prompt,
            job.modelId?.toString(),
            job.modelName,
            job.size,
            job.quality,
            job.style,
            job.requestedBy,
            job.requestedAt.toString(),
            job.startedAt?.toString(),
            job.reason,
            ahead = ahead,
            name = job.name ?: PictureFilenames.nameOf(job.prompt),
            sourceId = job.sourceId,
            upscaler = job.upscaler,
            scale = job.scale,
            strength = job.strength,
            checkpoint = job.checkpoint,
            negativePrompt = job.negativePrompt,
            feather = job.feather,
            image = job.imageId?.let { images.findByIdOrNull(it)?.let(artifacts::describe) },
            progress = wait.percent,
            secondsLeft = wait.secondsLeft,
            typicalSeconds = wait.typicalSeconds,
            asOf = now.toString(),
        )
    }

    /**
     * An anonymous or unauthenticated caller is recorded as "somebody".
     */
    private fun currentName(): String =
        SecurityContextHolder.getContext().authentication?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }?.name
            ?: "somebody"

    /**
     * A string of only spaces becomes null; other strings come back trimmed.
     */
    private fun String?.orNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The negative prompt, where one is given: refused for a model that takes none (worded by
     * [NegativePrompts]) or when it is too long.
     */
    private fun negativeFor(
        model: LlmModelView,
        given: String?,
    ): String? {
        // A blank negative prompt counts as none and is never refused. Only a non-blank one is
        // checked against the model and the length limit.
        val asked = given.orNullIfBlank() ?: return null
        if (!model.takesNegativePrompt) throw DesignImageRefusedException("${NegativePrompts.notTaken(model.name)}.")
        val longest = settings.imageMaxPrompt()
        if (asked.length > longest) {
            throw DesignImageRefusedException("That negative prompt is too long to draw from; say it in under $longest characters.")
        }
        return asked
    }

    /** Decodes a base64 file, with or without a data URL prefix. */
    private fun decodedPicture(text: String): ByteArray =
        runCatching { Base64.getDecoder().decode(text.substringAfter("base64,")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw DesignImageRefusedException("The file could not be read.")

    /** Whether the bytes start with [head]. */
    private fun ByteArray.startsWithHead(vararg head: Int): Boolean =
        size >= head.size && head.indices.all { (this[it].toInt() and 0xFF) == head[it] }

    private companion object {
        /**
         * The same 255-character limit applies to picture names, layer names, change notes,
         * drawnBy and model names.
         */
        const val NAME_LENGTH = 255

        /** The model named for changes made in the image editor. */
        const val IMAGE_EDITOR = "Image editor"
        const val IMPORTED = "Imported"

        /** Upscale algorithms that restore a picture rather than enlarge it. */
        val RESTORING = Regex("scunet|swinir|fbcnn|jpeg|(^|[^0-9])1x", RegexOption.IGNORE_CASE)

        /** The statuses shown in the queue. */
        val SHOWN = listOf(DesignImageJobStatus.QUEUED, DesignImageJobStatus.DRAWING, DesignImageJobStatus.FAILED)
    }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.context.annotation.Lazy
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.stereotype.Controller
import tools.jackson.databind.ObjectMapper

/**
 * Brings a picture into a wireframe: either an image already stored in the
 * wireframe's workspace, or a new one imported through the design images.
 * Every picture brought in is recorded in the workspace audit.
 */
@Controller
class WireframePictures(
    @param:Lazy private val wireframes: WireframeAPI,
    @param:Lazy private val pictures: DesignImageAPI,
    @param:Lazy private val artifacts: WorkspaceArtifactAPI,
    private val audit: WorkspaceAuditRecorder,
    mapper: ObjectMapper,
) {

    /**
     * One converter for the class, so every picture view builds its source the same way from the
     * workspace and picture id.
     */
    private val content = DocumentContent(mapper)

    /**
     * Brings one picture into the wireframe [id]. When [artifact] is given, it
     * must name an image stored in the wireframe's workspace; otherwise [image]
     * is imported as a new design image, labelled with [name] if given.
     *
     * Refused when neither is given, or when [artifact] is no image of this
     * workspace.
     */
    @MutationMapping
    fun importWireframePicture(
        @Argument id: Long,
        @Argument artifact: String?,
        @Argument image: String?,
        @Argument name: String?,
    ): WireframePictureView {
        // The workspace comes from the wireframe itself, so a picture can only come from or go
        // into the wireframe's own workspace.
        val wireframe = wireframes.find(id)
        val workspace = wireframe.workspaceId
        // A blank artifact counts as absent, so a blank artifact with an image still imports the
        // image; artifact wins when both are given.
        return (if (!artifact.isNullOrBlank()) {
            val picture = artifact.trim()
            // A stored file whose content type is not image/ is refused the same as a missing one.
            val stored = artifacts.storedOf(workspace, picture)
                ?.takeIf { it.contentType.startsWith("image/") }
                ?: throw WireframePictureRefusedException("there is no picture $picture in this workspace")
            // Label falls back from the stored name to its prompt, then to the artifact id when
            // the prompt is blank.
            WireframePictureView(picture, stored.view.name ?: stored.view.prompt.ifBlank { picture }, content.source(workspace, picture))
        } else if (!image.isNullOrBlank()) {
            // The name is trimmed and cut to NAME_LENGTH characters before the import; a null name
            // stays null.
            val kept = pictures.importDesignImage(ImportDesignImageInput(workspace.toString(), image, name = name?.trim()?.take(Wireframes.NAME_LENGTH)))
            WireframePictureView(kept.id, kept.name ?: kept.prompt, content.source(workspace, kept.id))
        } else throw WireframePictureRefusedException("there is no picture to bring in"))
            .also { audit.record(workspace, WorkspaceAuditCategory.WORKSPACE, "Picture ${it.name} imported into wireframe ${wireframe.name}") }
    }

}

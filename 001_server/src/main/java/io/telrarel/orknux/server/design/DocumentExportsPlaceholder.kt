// PLACEHOLDER until DocumentExports.kt joins the build
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/** Reads a workspace's stored pictures, as the document exports do, for the wireframe pages. */
@Service
class DocumentExports(
    @Lazy private val artifacts: WorkspaceArtifactAPI,
    private val store: AttachmentStore,
) {
    /** A picture's bytes and content type. */
    class Picture(val bytes: ByteArray, val contentType: String)

    /** A stored picture of the workspace, or null when there is none under [artifactId]. */
    fun pictureOf(workspaceId: Long, artifactId: String): Picture? {
        val stored = artifacts.storedOf(workspaceId, artifactId) ?: return null
        if (!stored.contentType.startsWith("image/") || !store.exists(stored.location)) return null
        return Picture(store.open(stored.location).use { it.readAllBytes() }, stored.contentType)
    }
}

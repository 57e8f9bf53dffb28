package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.workflow.SavedArtifact
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Keeps a wireframe's saved page in step with the wireframe itself: saving a copy of it as an HTML design, or
 * bringing that design back to what the wireframe now says.
 */
@Component
class WireframeHosting(
    private val saved: SavedArtifactRepository,
    private val store: AttachmentStore,
) {

    /** The saved design standing for the wireframe, or `null` when nothing hosts it. */
    fun hostOf(wireframeId: Long): SavedArtifact? =
            saved.findByHostedWireframeId(wireframeId)

    /** Each hosted wireframe of the workspace, mapped to the id of the design that hosts it. */
    fun hostedIn(workspaceId: Long): Map<Long, String> =
            saved.findByWorkspaceIdAndHostedWireframeIdIsNotNull(workspaceId)
                    .associate { requireNotNull(it.hostedWireframeId) to idOf(it) }

    /**
     * Saves the wireframe's page as an HTML design, or returns the design already doing it. The page is given as a
     * supplier so a hosted design can be recognised without being drawn only to be thrown away.
     */
    fun host(held: Wireframe, page: () -> String): Pair<SavedArtifact, Boolean> {
        val id = requireNotNull(held.id)
        // A wireframe that is already hosted returns its design with false, and the page supplier
        // is never called.
        hostOf(id)?.let { return it to false }

        val name = WireframeHtml.fileName(held.name, "html")
        val bytes = page().toByteArray(Charsets.UTF_8)
        // The file is written before the row is saved, so a failed save leaves a file that
        // removeIfRolledBack then removes.
        val location = store.put(held.workspaceId, name, bytes)
        removeIfRolledBack(location)

        val made = saved.save(SavedArtifact(
                workspaceId = held.workspaceId,
                name = name,
                description = describe(held),
                contentType = CONTENT_TYPE,
                sizeBytes = bytes.size,
                location = location,
                savedBy = "Design",
                hostedWireframeId = id,
        ))
        // The flag tells the caller the design was just created.
        return made to true
    }

    /**
     * Brings the page hosting the wireframe up to what the wireframe now says, doing nothing when nothing hosts
     * it. The new page is written before the old is dropped, never leaving the design without a page.
     */
    fun refresh(held: Wireframe, page: () -> String) {
        val id = requireNotNull(held.id)
        val host = hostOf(id) ?: return

        val name = WireframeHtml.fileName(held.name, "html")
        val bytes = page().toByteArray(Charsets.UTF_8)
        // The new page goes to a new location, and the old one stays until the change commits.
        val location = store.put(held.workspaceId, name, bytes)
        removeIfRolledBack(location)

        val stale = host.location
        host.name = name
        host.description = describe(held)
        host.sizeBytes = bytes.size
        host.location = location
        this.saved.save(host)
        // If the transaction rolls back, the row keeps pointing at the old page, which must still
        // exist, so it is removed only after commit.
        removeOnceCommitted(stale)
    }

    /** Removes the design hosting the wireframe together with its page, returning it - `null` when none hosted it. */
    fun unhost(wireframeId: Long): SavedArtifact? {
        val host = hostOf(wireframeId) ?: return null
        saved.delete(host)
        // Deleting the row and removing the file is ordered the same way: a rolled-back delete
        // keeps its page.
        removeOnceCommitted(host.location)
        return host
    }

    private fun describe(held: Wireframe) =
            "The wireframe ${held.name}, as it is saved in Design"

    /**
     * Removes the page written for a save that never landed - left behind, it would be a file nothing of the
     * workspace names.
     */
    private fun removeIfRolledBack(location: String) {
        // Outside a transaction there is nothing to roll back, so the written file is kept as it
        // is.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) return
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCompletion(status: Int) {
                if (status != TransactionSynchronization.STATUS_COMMITTED) remove(location)
            }
        })
    }

    /** Drops the page the wireframe had only once the row losing it is truly gone. */
    private fun removeOnceCommitted(location: String) {
        // Outside a transaction the save has already landed, so the old page goes at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            remove(location)
            return
        }
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = remove(location)
        })
    }

    private fun remove(location: String) {
        try {
            store.remove(location)
        } catch (e: Throwable) {
            log.warn("A hosted wireframe's page at {} was not removed", location, e)
        }
    }

    companion object {
        /** The id a hosting design carries, such as `SAVED-7`. */
        fun idOf(artifact: SavedArtifact): String = "SAVED-${artifact.id}"

        private val log = LoggerFactory.getLogger(WireframeHosting::class.java)

        const val CONTENT_TYPE = "text/html"
    }
}

package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.ActingIn
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Writes the audit trail. A change is put down to whoever is signed in, else to whoever the work
 * acts for ([ActingIn]), else to "system".
 */
@Service
class WorkspaceAuditRecorder(private val events: WorkspaceAuditEventRepository) {

    /** Records a change a person made. */
    @Transactional
    fun record(workspaceId: Long?, category: WorkspaceAuditCategory, message: String) {
        // Whoever is signed in comes first; work done for someone else falls back to ActingIn,
        // then to "system".
        val actor = SecurityContextHolder.getContext().authentication?.name ?: ActingIn.actor() ?: SYSTEM
        // The actor is cut to fit its column; the message is kept whole.
        events.save(WorkspaceAuditEvent(workspaceId = workspaceId, category = category, message = message, actor = actor.take(ACTOR)))
    }

    /** Records a change an agent or the server made, in the name of [actor]. */
    @Transactional
    fun recordAutomated(workspaceId: Long?, category: WorkspaceAuditCategory, message: String, actor: String) {
        // Marked automated so the trail tells it apart from a person's change, whoever [actor]
        // names.
        events.save(
            WorkspaceAuditEvent(
                workspaceId = workspaceId, category = category, message = message,
                actor = actor.take(ACTOR), automated = true,
            ),
        )
    }

    private companion object {
        const val SYSTEM = "system"
        /**
         * The length of WorkspaceAuditEvent's actor column.
         */
        const val ACTOR = 255
    }
}

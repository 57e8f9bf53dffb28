package io.telrarel.orknux.server.workflow.live

import io.telrarel.orknux.server.live.LiveKind
import io.telrarel.orknux.server.live.LiveRooms
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener

/**
 * Thin adapter over LiveRooms: every call maps a workflow id to a WORKFLOW room key, so workflow
 * rooms never collide with other live kinds sharing the same numeric id.
 */
@Component
class WorkflowRoom(
    private val rooms: LiveRooms,
) {
    fun join(
        workflowId: Long,
        viewer: String,
        login: String,
    ): LiveRooms.Seat = rooms.join(key(workflowId), viewer, login)

    fun close(seat: LiveRooms.Seat) = rooms.close(seat)

    fun leave(seat: LiveRooms.Seat) = rooms.leave(seat)

    fun away(
        workflowId: Long,
        viewer: String,
        login: String,
    ) = rooms.away(key(workflowId), viewer, login)

    fun gone(
        workflowId: Long,
        viewer: String,
        login: String,
    ) = rooms.gone(key(workflowId), viewer, login)

    fun viewers(workflowId: Long): List<LiveRooms.ViewerView> = rooms.viewers(key(workflowId))

    /** 🔍 Forwards a viewer's pointer position to the workflow's room. */
    fun pointer(
        workflowId: Long,
        viewer: String,
        login: String,
        x: Double?,
        y: Double?,
    ) = rooms.pointer(key(workflowId), viewer, login, x, y)

    /**
     * 💾 Asks the workflow's room whether this is the viewer's first save; see [LiveRooms.firstSave].
     */
    fun firstSave(
        workflowId: Long,
        viewer: String,
    ): Boolean = rooms.firstSave(key(workflowId), viewer)

    /**
     * 💾 Lets the workflow's room know the graph was saved, after the transaction commits
     * (or right away when no transaction is active; see [WorkflowGraphSaved]).
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun saved(event: WorkflowGraphSaved) {
        // The trailing "graph" names what was saved; with AFTER_COMMIT, viewers are never told
        // about a revision that later rolled back.
        rooms.saved(key(event.workflowId), event.revision, event.viewer, event.by, "graph")
    }

    /**
     * Key pairs the kind with the id; changing the kind here would split viewers across rooms.
     */
    private fun key(workflowId: Long) = LiveRooms.Key(LiveKind.WORKFLOW, workflowId)
}

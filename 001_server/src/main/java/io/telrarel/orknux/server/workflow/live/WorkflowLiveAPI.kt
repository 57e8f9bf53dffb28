/*
 * Serves a live room for one workflow assigned to a workspace. The GET call checks workspace
 * visibility, the assignment and the viewer name, and reads the graph revision. It then joins a
 * seat in WorkflowRoom, sends a hello frame and relays the seat's frames until next() yields null
 * or writing fails. The seat is left on every exit path. The three POST calls run the same
 * visibility and assignment checks, then pass a pointer position, an away mark or a departure to
 * the room for the named viewer and the current user.
 */
package io.telrarel.orknux.server.workflow.live

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.stream.ReaderWatch
import io.telrarel.orknux.server.stream.ServerSentEvents
import io.telrarel.orknux.server.stream.Untimed
import io.telrarel.orknux.server.workflow.WorkflowNotFoundException
import io.telrarel.orknux.server.workflow.WorkflowRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.HttpStatus
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody
import tools.jackson.databind.ObjectMapper

/**
 * The workflow editor's room, over a Server-Sent-Events stream of room frames, plus the three calls that move
 * one viewer's pointer, mark it away or mark it gone. The seat is left when the stream ends.
 */
@RestController
class WorkflowLiveAPI(
        private val access: WorkspaceAccess,
        private val assignments: WorkspaceWorkflowRepository,
        private val workflows: WorkflowRepository,
        private val room: WorkflowRoom,
        private val readers: ReaderWatch,
        private val mapper: ObjectMapper
) {

    /**
     * Untimed: the stream runs until the room has no more frames for the seat or the reader goes away.
     */
    @Untimed
    @GetMapping(value = ["/api/workspaces/{workspaceId}/workflows/{workflowId}/live"], produces = ["text/event-stream"])
    fun live(
            @PathVariable workspaceId: Long,
            @PathVariable workflowId: Long,
            @RequestParam viewer: String,
            response: HttpServletResponse
    ): StreamingResponseBody {
        // These checks run before the streaming body is returned, so a refusal becomes an ordinary
        // error response instead of a broken stream.
        access.requireVisible(workspaceId)
        if (!assignments.existsByWorkspaceIdAndWorkflowId(workspaceId, workflowId)) throw WorkflowNotFoundException(workflowId)
        if (!VIEWER.matches(viewer)) throw ViewerInvalidException()
        val user = currentUser()
        // Falls back to 0 when no workflow row is found, so the hello frame always carries a
        // number.
        val revision = workflows.findByIdOrNull(workflowId)?.graphRevision ?: 0L

        response.setHeader("Cache-Control", "no-cache, no-transform")
        // Asks proxies that honor this header not to buffer, so each frame reaches the client as
        // it is sent.
        response.setHeader("X-Accel-Buffering", "no")
        return StreamingResponseBody { _ ->
            val sse = ServerSentEvents(response, mapper)
            // The seat is joined inside the streaming body, so it exists only while this stream is
            // being written.
            val seat = room.join(workflowId, viewer, user)
            try {
                // ReaderWatch is handed a callback that closes the seat. The loop inside ends only
                // through a null from next() or an exception.
                readers.whileReading(sse, { room.close(seat) }) {
                    // The stream opens with the graph revision known when the viewer connected.
                    sse.send("hello", mapOf("revision" to revision))
                    while (true) {
                        // A null from next() breaks out of the loop. An empty batch sends nothing
                        // and simply asks again.
                        for (frame in seat.next() ?: break) sse.send(frame.event, frame.payload)
                    }
                }
            } catch (closed: Exception) {
                // Any failure here, such as writing to a reader that has gone, is logged at debug
                // level and not rethrown.
                log.debug("Workflow {} live stream for {} ended", workflowId, viewer, closed)
            } finally {
                // Runs on every exit path, so the seat is left even when sending fails or the
                // reader disconnects.
                room.leave(seat)
            }
        }
    }

    /**
     * The coordinates may be null and are passed to the room unchanged.
     */
    @PostMapping("/api/workspaces/{workspaceId}/workflows/{workflowId}/live/pointer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun pointer(
            @PathVariable workspaceId: Long,
            @PathVariable workflowId: Long,
            @RequestBody at: PointerRequest
    ) = requireAssigned(workspaceId, workflowId).run { room.pointer(workflowId, at.viewer, currentUser(), at.x, at.y) }

    @PostMapping("/api/workspaces/{workspaceId}/workflows/{workflowId}/live/away")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun away(
            @PathVariable workspaceId: Long,
            @PathVariable workflowId: Long,
            @RequestBody at: ViewerRequest
    ) = requireAssigned(workspaceId, workflowId).run { room.away(workflowId, at.viewer, currentUser()) }

    @PostMapping("/api/workspaces/{workspaceId}/workflows/{workflowId}/live/leave")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun leave(
            @PathVariable workspaceId: Long,
            @PathVariable workflowId: Long,
            @RequestBody at: ViewerRequest
    ) = requireAssigned(workspaceId, workflowId).run { room.gone(workflowId, at.viewer, currentUser()) }

    /**
     * Visibility is checked before the assignment, so a workspace the caller cannot see fails on
     * access first.
     */
    private fun requireAssigned(workspaceId: Long, workflowId: Long) {
        access.requireVisible(workspaceId)
        if (!assignments.existsByWorkspaceIdAndWorkflowId(workspaceId, workflowId)) throw WorkflowNotFoundException(workflowId)
    }

    /**
     * Requests with no authentication act as "system".
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        val log = LoggerFactory.getLogger(WorkflowLiveAPI::class.java)
        /**
         * matches() needs the whole string to fit the pattern: "ed-42" passes, while "ed_42" and a
         * 65-character name fail.
         */
        val VIEWER = Regex("[A-Za-z0-9-]{1,64}")
    }
}

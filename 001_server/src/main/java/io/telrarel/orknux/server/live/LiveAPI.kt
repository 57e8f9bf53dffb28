package io.telrarel.orknux.server.live

import io.telrarel.orknux.server.design.DesignDocumentRepository
import io.telrarel.orknux.server.design.SheetRepository
import io.telrarel.orknux.server.design.WireframeRepository
import io.telrarel.orknux.server.diagram.DiagramRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.stream.ReaderWatch
import io.telrarel.orknux.server.stream.ServerSentEvents
import io.telrarel.orknux.server.stream.Untimed
import io.telrarel.orknux.server.workflow.live.PointerRequest
import io.telrarel.orknux.server.workflow.live.ViewerInvalidException
import io.telrarel.orknux.server.workflow.live.ViewerRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.Logger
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
 * The server-sent-events stream of one artifact's presence and saves, and the calls that report
 * a viewer's pointer, absence and departure.
 */
@RestController
class LiveAPI(
    private val access: WorkspaceAccess,
    private val diagrams: DiagramRepository,
    private val documents: DesignDocumentRepository,
    private val wireframes: WireframeRepository,
    private val sheets: SheetRepository,
    private val rooms: LiveRooms,
    private val readers: ReaderWatch,
    private val mapper: ObjectMapper,
) {

    /**
     * Emits this artifact's presence and its saves ([Untimed]: it lives as long as its viewer
     * looks).
     *
     * The first frame is `hello`, carrying the revision the item is at when the stream opens.
     *
     * @param kind the item's kind.
     * @param id the item's id.
     * @param viewer the viewer's id.
     */
    @Untimed
    @GetMapping(
        "/api/live/{kind}/{id}",
        produces = ["text/event-stream"],
    )
    fun live(
        @PathVariable kind: String,
        @PathVariable id: Long,
        @RequestParam viewer: String,
        response: HttpServletResponse,
    ): StreamingResponseBody {
        // The kind and the item are checked before the viewer id, so an unknown or hidden item is
        // reported ahead of a malformed viewer.
        val key = LiveRooms.Key(kindOf(kind), id)
        // Read once, before the stream opens; the hello frame carries this value even if a save
        // lands before the viewer joins.
        val revision = revisionOf(key)

        // Only a well-formed viewer id is accepted.
        if (!LiveRooms.VIEWER.matches(viewer)) throw ViewerInvalidException()

        // Captured before the stream opens.
        val who = currentUser()

        // Keeps proxies from buffering or transforming the stream.
        response.setHeader("Cache-Control", "no-cache, no-transform")
        response.setHeader("X-Accel-Buffering", "no")

        // Everything inside runs later, on the streaming thread, where the security context may no
        // longer be set, hence the user captured above.
        return StreamingResponseBody { _ ->
            val sse = ServerSentEvents(response, mapper)
            // The seat is taken only once streaming starts, so a request rejected earlier never
            // joins the room.
            val seat = rooms.join(key, viewer, who)
            try {
                // When the stream stops being read, the seat is closed, which lets the loop below
                // end through a null from next().
                readers.whileReading(sse, { rooms.close(seat) }) {
                    sse.send("hello", mapOf("revision" to revision))
                    while (true) {
                        // A null from next() ends the stream normally; frames are sent in the
                        // order they arrive.
                        val frames = seat.next() ?: return@whileReading
                        frames.forEach { sse.send(it.event, it.payload) }
                    }
                }
            } catch (e: Exception) {
                // The peer going away is the ordinary way this ends.
                log.debug("{} {} live stream for {} ended", kind, id, viewer, e)
            } finally {
                // Runs however the stream ends, including a failed send, so the seat never
                // outlives its connection.
                rooms.leave(seat)
            }
        }
    }

    /** A viewer's pointer moved. */
    @PostMapping("/api/live/{kind}/{id}/pointer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun pointer(
        @PathVariable kind: String,
        @PathVariable id: Long,
        @RequestBody at: PointerRequest,
    ) {
        val key = LiveRooms.Key(kindOf(kind), id)
        // Called only for its checks: it throws when the item is missing or its workspace is not
        // visible, and the revision is discarded.
        revisionOf(key)
        rooms.pointer(key, at.viewer, currentUser(), at.x, at.y)
    }

    /** The viewer is off-screen. */
    @PostMapping("/api/live/{kind}/{id}/away")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun away(@PathVariable kind: String, @PathVariable id: Long, @RequestBody at: ViewerRequest) {
        val key = LiveRooms.Key(kindOf(kind), id)
        // Same check as for the pointer: only an existing, visible item may be reported on.
        revisionOf(key)
        rooms.away(key, at.viewer, currentUser())
    }

    /** The viewer left. */
    @PostMapping("/api/live/{kind}/{id}/leave")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun leave(@PathVariable kind: String, @PathVariable id: Long, @RequestBody at: ViewerRequest) {
        val key = LiveRooms.Key(kindOf(kind), id)
        // Same check again, so a departure is only recorded for an item the caller may see.
        revisionOf(key)
        rooms.gone(key, at.viewer, currentUser())
    }

    /**
     * The item's revision, after checking that we may see it at all.
     *
     * @param key the item.
     * @throws LiveItemNotFoundException when no item of that kind has that id.
     */
    private fun revisionOf(key: LiveRooms.Key): Long {
        // Each branch yields the workspace id with the revision, so visibility is checked against
        // the item's own workspace.
        val found = when (key.kind) {
            LiveKind.DIAGRAM -> diagrams.findByIdOrNull(key.id)?.let { it.workspaceId to it.revision }
            LiveKind.DOCUMENT -> documents.findByIdOrNull(key.id)?.let { it.workspaceId to it.revision }
            LiveKind.WIREFRAME -> wireframes.findByIdOrNull(key.id)?.let { it.workspaceId to it.revision }
            LiveKind.SHEET -> sheets.findByIdOrNull(key.id)?.let { it.workspaceId to it.revision }
            // Unreachable through kindOf, which rejects workflows, but the when must cover every
            // kind.
            LiveKind.WORKFLOW -> null
        } ?: throw LiveItemNotFoundException(key.kind.path, key.id)

        val (workspaceId, revision) = found
        // Runs after the lookup, so a missing item is reported as not found before any visibility
        // check.
        access.requireVisible(workspaceId)
        return revision.toLong()
    }

    /**
     * The kind a path names; workflows are not served here.
     *
     * @param path the kind as it appears in the uri.
     */
    private fun kindOf(path: String): LiveKind {
        val kind = LiveKind.of(path)
        // An unknown kind and a workflow are both reported as not found, with id 0 because no id
        // applies.
        if (kind == null || kind == LiveKind.WORKFLOW) throw LiveItemNotFoundException(path, 0L)
        return kind
    }

    /** The current user's name, or `system` for unauthenticated calls. */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        val log: Logger = LoggerFactory.getLogger(LiveAPI::class.java)
    }
}

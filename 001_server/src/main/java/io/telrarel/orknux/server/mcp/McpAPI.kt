package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.security.TokenAccess
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserTokenRepository
import io.telrarel.orknux.server.user.ByToken
import jakarta.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Orknux as an MCP server: a client signed in with an access token speaks JSON-RPC to
 * `/mcp/{workspaceId}` (streamable HTTP, answered as plain JSON) and is offered the workspace's
 * `orknux_*` tools and the tools the workspace lends. Every call is written to the client's
 * session through [McpSessions]; a read-only token is offered, and may run, only the tools that
 * read, unless the token names its own tools.
 */
@RestController
class McpAPI(
    private val recorder: McpSessions,
    private val orknux: OrknuxTools,
    private val lent: McpLentTools,
    private val access: WorkspaceAccess,
    private val tokens: AppUserTokenRepository,
    private val mapper: ObjectMapper,
    @param:Value("\${orknux.version:unknown}") private val version: String,
) {

    /**
     * A request without an "id" is a notification: it is recorded and answered 202 with no body.
     * Any other request gets a JSON-RPC reply, even when the call failed.
     */
    @PostMapping("/mcp/{workspaceId}", produces = [MediaType.APPLICATION_JSON_VALUE])
    fun call(@PathVariable workspaceId: Long, @RequestBody body: JsonNode, request: HttpServletRequest): ResponseEntity<Any> {
        // This is null when the body has no "id". That null is what marks a notification below.
        val id = body.get("id")
        val method = body.path("method").asString("")
        // A workspace the caller can't see is as absent as one that doesn't exist.
        if (!access.signedIn() || !access.canSee(workspaceId)) {
            // The error still echoes the caller's id, which may be null. No session is opened or
            // recorded for a caller refused here.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(failure(id, -32001, "There is no workspace $workspaceId that you can see"))
        }
        val params = body.get("params")
        val started = System.currentTimeMillis()
        // Only "initialize" opens a session. Every other method is filed under the session the
        // request already carries.
        val session = if (method == "initialize") recorder.open(workspaceId, request, params) else recorder.seen(workspaceId, request)
        // The session key header goes on every answer, notification or not, so the client can keep
        // sending it.
        val answered = ResponseEntity.status(if (id == null) HttpStatus.ACCEPTED else HttpStatus.OK)
            .header(McpSessions.HEADER, session.key)
        // A notification is only written down.
        if (id == null) {
            recorder.record(session, workspaceId, method, null, params, false, null, System.currentTimeMillis() - started)
            return answered.build()
        }
        // A tool name is read only for "tools/call". It is recorded alongside the call so the
        // session shows which tool ran.
        val tool = if (method == "tools/call") params?.path("name")?.asString(null) else null
        val (reply, error) = try {
            when (method) {
                "initialize" -> result(id, initialized(params)) to null
                "ping" -> result(id, emptyMap<String, Any>()) to null
                "tools/list" -> {
                    // Tools offered in a bare scope for the workspace count as reading. Any tool
                    // is hinted read-only if it says so itself or appears in that set.
                    val reading = orknux.specs(OrknuxScope(workspaceId)).map { it.name }.toSet()
                    result(id, mapOf("tools" to offered(workspaceId).map { described(it, it.readOnly || it.name in reading) })) to null
                }
                "tools/call" -> called(workspaceId, tool.orEmpty(), params?.get("arguments")).let { (text, failed) ->
                    result(id, mapOf("content" to listOf(mapOf("type" to "text", "text" to text)), "isError" to failed)) to
                        (if (failed) text.take(500) else null)
                }
                else -> failure(id, -32601, "There is no method $method here") to "There is no method $method here"
            }
        } catch (e: RuntimeException) {
            // A thrown RuntimeException becomes JSON-RPC error -32603 with its message, or its
            // class name when it has none. It is still recorded and the reply is still 200.
            failure(id, -32603, e.message ?: e::class.java.simpleName) to (e.message ?: e::class.java.simpleName)
        }
        // Only the arguments are recorded when there are any; otherwise the whole params are
        // recorded.
        recorder.record(session, workspaceId, method, tool, params?.get("arguments") ?: params, error != null, error, System.currentTimeMillis() - started)
        return answered.contentType(MediaType.APPLICATION_JSON).body(reply)
    }

    /** This endpoint sends nothing unasked, so there is no stream to open. */
    @GetMapping("/mcp/{workspaceId}")
    fun stream(@PathVariable workspaceId: Long): ResponseEntity<Any> = ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build()

    /** The client closes its session. */
    @DeleteMapping("/mcp/{workspaceId}")
    fun close(@PathVariable workspaceId: Long, request: HttpServletRequest): ResponseEntity<Any> =
        if (recorder.end(workspaceId, request)) ResponseEntity.noContent().build() else ResponseEntity.notFound().build()

    private fun initialized(params: JsonNode?): Map<String, Any?> = mapOf(
        // The version the client asked for is the one answered in.
        "protocolVersion" to (params?.path("protocolVersion")?.asString(null) ?: PROTOCOL),
        "capabilities" to mapOf("tools" to mapOf("listChanged" to false)),
        "serverInfo" to mapOf("name" to "Orknux", "version" to version),
    )

    /** Whether the caller may change things: a token that may only read may not, unless it names its own tools. */
    private fun mayWrite(): Boolean = !TokenAccess.readOnly() || tokenTools() != null

    /**
     * The actor is the signed-in name. It is empty when no one is authenticated.
     */
    private fun scope(workspaceId: Long) = OrknuxScope(workspaceId, mayWrite = mayWrite(), actor = who())

    /** What this caller is offered: the `orknux_*` tools and the lent ones, narrowed to the token's own tools where it names them. */
    private fun offered(workspaceId: Long): List<ToolSpec> {
        val own = tokenTools()
        // distinctBy keeps the first spec of a name. An `orknux_*` tool therefore hides a lent
        // tool of the same name, and called() runs the Orknux one too.
        val all = (orknux.specs(scope(workspaceId)) + lent.specs(workspaceId, who(), mayWrite())).distinctBy { it.name }
        // An empty narrowing list offers nothing at all; only a null list offers everything.
        return if (own == null) all else all.filter { it.name in own }
    }

    /** Runs a tool the caller is offered; its answer and whether it failed. */
    private fun called(workspaceId: Long, name: String, arguments: JsonNode?): Pair<String, Boolean> {
        // A read-only token asking for a tool a writer would get is told it is refused. Every
        // other unoffered name reads as absent.
        if (offered(workspaceId).none { it.name == name }) {
            val refusal = if (TokenAccess.readOnly() && name in everything(workspaceId)) TokenAccess.REFUSAL else "There is no tool called $name here"
            return mapper.writeValueAsString(mapOf("error" to refusal)) to true
        }
        // Missing or JSON-null arguments are passed on as "{}".
        val given = if (arguments == null || arguments.isNull) "{}" else mapper.writeValueAsString(arguments)
        val scope = scope(workspaceId)
        val answer = if (orknux.specs(scope).any { it.name == name }) orknux.run(scope, name, given)
        else lent.run(workspaceId, name, given, who(), mayWrite())
        // A tool fails only by answering a JSON object with an "error" key. An answer that isn't
        // JSON counts as success.
        val failed = runCatching { mapper.readTree(answer) }.getOrNull()?.let { it.isObject && it.has("error") } ?: false
        return answer to failed
    }

    /** Every tool's name, as a caller that may write would be offered them. */
    private fun everything(workspaceId: Long): Set<String> =
        (orknux.specs(OrknuxScope(workspaceId, mayWrite = true)) + lent.specs(workspaceId, who(), true)).map { it.name }.toSet()

    /** A tool as MCP describes it: its parameters as a JSON schema, and whether it only reads. */
    private fun described(spec: ToolSpec, reads: Boolean): Map<String, Any?> = mapOf(
        "name" to spec.name,
        "description" to spec.description,
        "inputSchema" to mapOf(
            "type" to "object",
            "properties" to spec.parameters.associate { it.name to it.declared() },
            "required" to spec.parameters.filter { it.required }.map { it.name },
        ),
        "annotations" to mapOf("readOnlyHint" to reads),
    )

    /** The tools the token was narrowed to, or null when it names none. */
    private fun tokenTools(): Set<String>? {
        // Only a caller signed in by token can be narrowed. Any other sign-in, or a token with no
        // stored tools, gets null.
        val token = (SecurityContextHolder.getContext().authentication?.details as? ByToken)?.tokenId ?: return null
        val listed = tokens.findById(token).orElse(null)?.tools ?: return null
        // The stored tools are a JSON array of names.
        return mapper.readValue(listed, Array<String>::class.java).toSet()
    }

    private fun who(): String = SecurityContextHolder.getContext().authentication?.name.orEmpty()

    private fun result(id: JsonNode, result: Any): Map<String, Any?> = mapOf("jsonrpc" to "2.0", "id" to id, "result" to result)

    private fun failure(id: JsonNode?, code: Int, message: String): Map<String, Any?> =
        mapOf("jsonrpc" to "2.0", "id" to id, "error" to mapOf("code" to code, "message" to message))

    private companion object {
        /** The protocol version answered to a client that names none. */
        const val PROTOCOL = "2025-06-18"
    }
}

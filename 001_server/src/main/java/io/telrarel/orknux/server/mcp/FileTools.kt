/*
 * Offers three tools that keep, list and release short-lived files in a session, and runs them
 * from JSON argument strings. specs chooses which tools a scope is offered. run parses the
 * arguments, checks write rights, finds the session (creating one only for a keep), then hands off
 * to keep, kept or forget. Each returns a JSON string, and refusals come back as an object with a
 * single "error" field. A TemporaryFileRefusedException from storing is turned into such a
 * refusal, and a keep without content stores nothing but answers with an upload command.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.llm.TemporaryFileRefusedException
import io.telrarel.orknux.server.llm.TemporaryFiles
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.util.Base64

import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The tools that keep, list and forget temporary files.
 */
@Service
class FileTools(
    private val temporary: TemporaryFiles,
    private val mcpFiles: McpFiles,
    private val audit: WorkspaceAuditRecorder,
    private val web: WebProperties,
    private val mapper: ObjectMapper,
) {

    /** Listing is always offered; keeping and forgetting only where the scope may write. */
    fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
        // The listing is added for every scope, so a read-only scope still sees it.
        add(
            ToolSpec(
                name = KEPT,
                description = "The temporary files kept for you now: each one's key, name, type, size and how " +
                    "many seconds it has left, with how many you may keep at once.",
                parameters = emptyList(),
                summary = "Lists the temporary files you keep",
            ),
        )
        // run repeats this check, so naming a hidden tool directly is refused as well.
        if (scope.mayWrite) {
            add(
                ToolSpec(
                    name = KEEP,
                    description = "Keeps a file for a few minutes under a key, to pass to any tool that takes a " +
                        "contentKey - jira_attach, a Slack upload - instead of its content. Give the content as " +
                        "`text`, or as `base64` for bytes. Over MCP, prefer uploading the file's bytes as they " +
                        "are, which types nothing: leave both out and you are told the command. The file is " +
                        "gone when its time is up.",
                    parameters = listOf(
                        ToolParameterSpec(FILENAME, "What the file is called, such as report.pdf; its extension says what it is.", required = true),
                        ToolParameterSpec(TEXT, "The content, where it is text.", required = false),
                        ToolParameterSpec(BASE64, "The content as base64, where it is bytes.", required = false),
                        ToolParameterSpec(CONTENT_TYPE, "What it is, such as application/pdf, where the extension does not say.", required = false),
                        ToolParameterSpec(SECONDS, "How long to keep it, in seconds; the longest allowed when left out. Ask for no longer than you need.", required = false, mapOf("type" to "integer")),
                    ),
                    summary = "Keeps a file for a few minutes under a key",
                ),
            )
            add(
                ToolSpec(
                    name = FORGET,
                    description = "Lets go of a temporary file before its time, once the tool it was for has taken it, so it stops counting against how many you may keep.",
                    parameters = listOf(ToolParameterSpec(KEY, "The file's key, such as temp.12.", required = true)),
                    summary = "Lets go of a temporary file",
                ),
            )
        }
    }

    /**
     * Matches only the three names in NAMES, even for a read-only scope that specs offered just
     * one of.
     */
    fun handles(name: String): Boolean = name in NAMES

    /**
     * A file that would not be kept is reported as a refusal rather than thrown.
     */
    fun run(scope: OrknuxScope, name: String, arguments: String): String {
        // A blank argument string is read as an empty object, so a tool with no parameters works.
        // For example, keep called with "" sees no content and answers with the upload command.
        // Text that is not JSON becomes a refusal, not an exception.
        val node = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return refuse("The arguments are not JSON")

        // This comes before sessionOf, so a read-only call never creates a session.
        if (name != KEPT && !scope.mayWrite) return refuse("This conversation may read what is here, but not change it")

        // Only keeping a file may create a session for an MCP client.
        val session = sessionOf(scope, create = name == KEEP)
        // Without a session, listing still answers with an empty list and the limits; the other
        // tools are refused.
        if (session == null) {
            return when (name) {
                KEPT -> answer(mapOf<String, Any>("files" to emptyList<Any>()) + bounds())
                else -> refuse("There is no session here to keep a file in: temporary files belong to a conversation, or to an MCP client signed in with a token")
            }
        }

        // Only this dispatch is wrapped, so a refusal thrown while storing becomes error JSON.
        return try {
            when (name) {
                KEEP -> keep(scope, session, node)
                KEPT -> kept(session)
                FORGET -> forget(session, node)
                else -> refuse("There is no tool called $name")
            }
        } catch (refused: TemporaryFileRefusedException) {
            refuse(refused.message ?: "The file was not kept")
        }
    }

    /** The conversation's session, else the person's the scope acts for (the signed-in MCP client's); created only when asked for. */
    private fun sessionOf(scope: OrknuxScope, create: Boolean): Long? =
        scope.session ?: mcpFiles.sessionOf(scope.workspaceId, scope.actor ?: signedIn(), create)

    // ---------------------------------------------------------------------------------------------
    // keep
    // ---------------------------------------------------------------------------------------------

    private fun kept(session: Long): String =
        answer(mapOf("files" to temporary.held(session).map {
            // The key is "temp." plus the file's id, the form the forget tool's description gives:
            // id 12 gives temp.12.
            mapOf(
                "contentKey" to "temp.${it.id}",
                "filename" to it.filename,
                "contentType" to it.contentType,
                "size" to it.size,
                "secondsLeft" to TemporaryFiles.secondsLeft(it),
            )
        }) + bounds())

    private fun keep(scope: OrknuxScope, session: Long, asked: JsonNode): String {
        // A missing or non-string filename becomes an empty string.
        val filename = asked.path(FILENAME).stringValue(null)?.trim().orEmpty()
        val text = asked.path(TEXT).stringValue(null)
        val encoded = asked.path(BASE64).stringValue(null)
        // Accepts a JSON number or a numeric string, so 90 and "90" both give 90. Inputs like 1.5,
        // 90.0 or "abc" give null, which is passed on as no request.
        val requested = asked.path(SECONDS).takeIf { it.isNumber || it.isTextual }?.asText()?.trim()?.toIntOrNull()

        // No content given: answer with how to upload the bytes instead.
        if (text == null && encoded == null) return upload(scope, filename, requested)

        // Content given both ways is refused before anything is decoded.
        if (text != null && encoded != null) return refuse("Give the content once: as `text` or as `base64`, not both")

        // The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
        // base64 decodes. Input it still rejects, such as bad padding, becomes a refusal.
        val bytes = if (encoded != null) {
            Base64.getMimeDecoder().runCatching { decode(encoded.trim()) }.getOrNull()
                ?: return refuse("`base64` is not base64. Give text as `text` instead")
        } else {
            // text cannot be null here: both being null returned earlier, and this branch has no
            // base64.
            text!!.toByteArray(Charsets.UTF_8)
        }
        // Text whose name has no extension is taken as plain text.
        val contentType = asked.path(CONTENT_TYPE).stringValue(null)
            ?: if (text != null && '.' !in filename) "text/plain" else null

        // size is the count of bytes after decoding, so the text "héllo" counts as 6.
        val kept = temporary.keep(
            sessionId = session,
            workspaceId = scope.workspaceId,
            filename = filename,
            declared = contentType,
            input = ByteArrayInputStream(bytes),
            size = bytes.size.toLong(),
            seconds = requested,
            by = who(scope),
        )
        // Worked out once, so the audit entry and the answer give the same number.
        val left = TemporaryFiles.secondsLeft(kept.file)
        audit.record(scope.workspaceId, WorkspaceAuditCategory.CHAT, "Kept ${kept.file.filename} as a temporary file for $left seconds")

        // The note starts by saying so when TemporaryFiles shortened the time asked for.
        return answer(
            mapOf(
                "contentKey" to kept.key,
                "filename" to kept.file.filename,
                "contentType" to kept.file.contentType,
                "size" to kept.file.size,
                "secondsLeft" to left,
                "note" +
                    "" to (if (kept.shortened) "Kept for $left seconds, the longest allowed. " else "") +
                    "Pass contentKey to a tool that takes one, and forget it with $FORGET once that is done.",
            ),
        )
    }

    // ---------------------------------------------------------------------------------------------
    // upload
    // ---------------------------------------------------------------------------------------------

    /**
     * Answers with the command that uploads the file's bytes; nothing was kept.
     */
    private fun upload(scope: OrknuxScope, filename: String, seconds: Int?): String {
        // Without a name, a placeholder one whose extension tells the type.
        val named = filename.ifEmpty { "report.pdf" }
        // The trailing slash is trimmed so the path joins without "//". URLEncoder turns spaces
        // into "+", which is swapped for %20, so "my report.pdf" gives my%20report.pdf. seconds is
        // appended only when it was asked for, and the token is left for the caller to fill in.
        val command =
            "curl --data-binary @\"$named\" -H \"Authorization: Bearer <your token>\" \"${web.baseUrl.trimEnd('/')}${McpFiles.path(scope.workspaceId)}?filename=${
                URLEncoder.encode(named, Charsets.UTF_8).replace("+", "%20")
            }${seconds?.let { "&seconds=$it" }.orEmpty()}\""
        // "kept": false marks that nothing was stored by this call.
        return answer(
            mapOf(
                "kept" to false,
                "upload" to command,
                "note" to "Nothing was kept: give `text` or `base64`, or - better, where you can run a " +
                    "command - upload the file's bytes with the command in `upload`. It answers the contentKey.",
            ),
        )
    }

    // ---------------------------------------------------------------------------------------------
    // forget
    // ---------------------------------------------------------------------------------------------

    private fun forget(session: Long, asked: JsonNode): String {
        // A missing key becomes empty and is refused before any lookup.
        val key = asked.path(KEY).stringValue(null)?.trim().orEmpty()
        if (key.isEmpty()) return refuse("Say which file: its key, such as temp.12")
        // A false result means the session holds no file under that key, whether it expired or
        // never existed.
        return if (temporary.forget(session, key)) {
            answer(mapOf("forgotten" to key))
        } else {
            refuse("No temporary file of yours is kept under \"$key\"; it may have expired already. $KEPT lists them")
        }
    }

    // ---------------------------------------------------------------------------------------------
    // misc
    // ---------------------------------------------------------------------------------------------

    /** The limits on temporary files. */
    private fun bounds(): Map<String, Any> = mapOf(
        "mostAtOnce" to temporary.perSession(),
        "longestSeconds" to temporary.longestSeconds(),
        "largestMb" to temporary.mostBytes() / (1024 * 1024),
    )

    /** What a keep is credited to - the signed-in name, when there is one. */
    private fun who(scope: OrknuxScope): String? = signedIn().ifEmpty { scope.actor }

    /**
     * Empty when no authentication is present. who prefers this name over scope.actor, while
     * sessionOf prefers scope.actor over it.
     */
    private fun signedIn(): String = SecurityContextHolder.getContext().authentication?.name.orEmpty()

    private fun answer(body: Map<String, Any?>): String = mapper.writeValueAsString(body)

    /**
     * Refusals share the answer's encoding and carry only an "error" field.
     */
    private fun refuse(says: String): String = mapper.writeValueAsString(mapOf("error" to says))

    companion object {
        const val KEEP = "orknux_keep_file"
        const val KEPT = "orknux_kept_files"
        const val FORGET = "orknux_forget_file"

        // handles checks against this set, and specs names the tools with the same constants, so
        // the two stay in step.
        val NAMES = setOf(KEEP, KEPT, FORGET)

        // Argument names shared by the parameter specs and the parsing, so the two read the same
        // keys.
        private const val FILENAME = "filename"
        private const val TEXT = "text"
        private const val BASE64 = "base64"
        private const val CONTENT_TYPE = "contentType"
        private const val SECONDS = "seconds"
        private const val KEY = "key"
    }
}

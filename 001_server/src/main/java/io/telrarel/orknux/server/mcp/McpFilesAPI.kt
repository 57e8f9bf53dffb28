/*
 * Accepts a file for a workspace through two POST endpoints on the same path: one reads a
 * multipart form and the other reads the raw request body. Both gather the filename, the requested
 * seconds, the declared content type and the size, then pass the open stream to keep. keep checks
 * the request in a fixed order, opens a writable session for the signed-in name and stores the
 * bytes through TemporaryFiles. A successful upload is written to the workspace audit and answered
 * with the content key and the seconds left. Every refusal is a map with a single "error" entry.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.llm.TemporaryFileRefusedException
import io.telrarel.orknux.server.llm.TemporaryFiles
import io.telrarel.orknux.server.security.TokenAccess
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserTokenRepository
import io.telrarel.orknux.server.user.ByToken
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import jakarta.servlet.http.HttpServletRequest
import java.io.InputStream
import java.net.URLDecoder
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * Takes a file uploaded over MCP and keeps it as a temporary file in the workspace named by the URL,
 * answering with a key that a tool can take in place of the file's content.
 */
@RestController
internal class McpFilesAPI(
    private val files: McpFiles,
    private val temporary: TemporaryFiles,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val userTokens: AppUserTokenRepository,
) {

    /**
     * Takes the file as a multipart form; the name is the filename parameter or else the part's own.
     */
    @PostMapping("/mcp/{workspaceId}/files", consumes = [MediaType.MULTIPART_FORM_DATA_VALUE])
    fun form(
        @PathVariable workspaceId: Long,
        @RequestParam("file") file: MultipartFile,
        @RequestParam(value = "filename", required = false) filename: String?,
        @RequestParam(value = "seconds", required = false) seconds: String?,
    ): ResponseEntity<Any> {
        // The filename parameter wins when given; a value that is blank after trimming counts as
        // absent, so "  " falls back to the part's own name, and if both are blank keep answers
        // 400.
        val part = filename?.trim()?.ifEmpty { null } ?: file.originalFilename?.trim()?.ifEmpty { null }
        // use closes the upload stream once keep returns, whether it stored the file or refused
        // early.
        return file.inputStream.use { bytes ->
            keep(workspaceId, part, seconds, file.contentType, file.size, bytes)
        }
    }

    /** Takes the file as the raw request body, with filename and seconds in the query string. */
    @PostMapping("/mcp/{workspaceId}/files")
    fun raw(@PathVariable workspaceId: Long, request: HttpServletRequest): ResponseEntity<Any> =
        request.inputStream.use { bytes ->
            keep(
                workspaceId,
                queried(request.queryString, "filename"),
                queried(request.queryString, "seconds"),
                request.contentType,
                request.contentLengthLong,
                bytes,
            )
        }

    /**
     * The checks run in this order, so a workspace the caller can't see answers 404 even when the
     * token, filename or size would also be refused.
     */
    private fun keep(
        workspaceId: Long,
        filename: String?,
        seconds: String?,
        declared: String?,
        size: Long,
        bytes: InputStream,
    ): ResponseEntity<Any> {
        if (!access.canSee(workspaceId)) {
            return refused(HttpStatus.NOT_FOUND, "There is no workspace $workspaceId that you can see")
        }
        // A read-only token still passes when its token record carries its own tool list.
        if (TokenAccess.readOnly() && !hasCustomTools()) {
            return refused(
                HttpStatus.FORBIDDEN,
                "This access token may only read. Make a read and write token to change anything.",
            )
        }
        if (filename == null) {
            return refused(
                HttpStatus.BAD_REQUEST,
                "Say what the file is called: ?filename=report.pdf, whose extension says what it is",
            )
        }
        // An absent seconds leaves asked null; "120" gives 120, while "2m" or "1.5" makes keep
        // itself return 400, because the return inside let leaves keep.
        val asked = seconds?.let {
            it.toIntOrNull()
                ?: return refused(HttpStatus.BAD_REQUEST, "seconds is a whole number, such as 120")
        }
        // Only exactly zero is refused; a raw body of unknown length reports -1 and goes on.
        if (size == 0L) {
            return refused(HttpStatus.BAD_REQUEST, "There are no bytes to keep: send the file as the body")
        }

        // The same name asks for the session and is handed to TemporaryFiles as the file's owner.
        val owner = SecurityContextHolder.getContext().authentication?.name.orEmpty()
        // Asks for a session that may write.
        val session = files.sessionOf(workspaceId, owner, true)
            ?: return refused(HttpStatus.FORBIDDEN, "Only somebody signed in can keep a file")

        val kept = try {
            // A size of -1 becomes null, so no length is passed on when the request didn't declare
            // one.
            temporary.keep(session, workspaceId, filename, declared, bytes, size.takeIf { it > 0 }, asked, owner)
        } catch (e: TemporaryFileRefusedException) {
            // The status is chosen by the message's opening words: a refusal beginning "A
            // temporary file is at most" gives 413, and any other wording gives 409.
            val status = if (e.message.orEmpty().startsWith("A temporary file is at most")) {
                HttpStatus.PAYLOAD_TOO_LARGE
            } else {
                HttpStatus.CONFLICT
            }
            return refused(status, e.message ?: "The file was not kept")
        }

        // Worked out once so the audit entry and the response report the same number.
        val left = TemporaryFiles.secondsLeft(kept.file)
        // The key itself is not recorded.
        audit.record(
            workspaceId,
            WorkspaceAuditCategory.CHAT,
            "Uploaded ${kept.file.filename} over MCP as a temporary file for $left seconds",
        )
        // When kept.shortened is set, the note says the file is kept for the longest time allowed
        // rather than the time asked.
        return ResponseEntity.ok(
            mapOf(
                "contentKey" to kept.key,
                "filename" to kept.file.filename,
                "contentType" to kept.file.contentType,
                "size" to kept.file.size,
                "secondsLeft" to left,
                "note" to (
                    (if (kept.shortened) "Kept for $left seconds, the longest allowed. " else "") +
                        "Pass contentKey to a tool that takes one - jira_attach, say - rather than the " +
                        "file's content, and forget it with orknux_forget_file once that is done."
                ),
            ),
        )
    }

    /** Whether the request came with a token that has its own list of tools. */
    private fun hasCustomTools(): Boolean {
        // The details are ByToken only for token sign-ins; any other sign-in gives false here.
        val details = SecurityContextHolder.getContext().authentication?.details as? ByToken
        // True only when the token's record is found and its tools are non-null; a missing record
        // gives false.
        return details?.tokenId?.let { userTokens.findById(it).orElse(null)?.tools != null } ?: false
    }

    /** One parameter from the query string, URL-decoded and trimmed, or null when absent, undecodable or blank. */
    private fun queried(query: String?, name: String): String? =
        query.orEmpty()
            .split('&')
            .map { it.substringBefore('=') to it.substringAfter('=', "") }
            .filter { it.first == name }
            .map { (_, value) -> runCatching { URLDecoder.decode(value, Charsets.UTF_8) }.getOrNull() }
            .firstOrNull()
            ?.trim()
            ?.ifEmpty { null }

    /**
     * All refusals share this body shape, so a client reads the reason from the "error" key.
     */
    private fun refused(status: HttpStatus, said: String): ResponseEntity<Any> =
        ResponseEntity.status(status).body(mapOf("error" to said))
}

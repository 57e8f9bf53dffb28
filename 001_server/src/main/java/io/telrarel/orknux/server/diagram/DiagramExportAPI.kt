package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.nio.charset.StandardCharsets

import org.springframework.http.ContentDisposition
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

/**
 * `GET /api/diagrams/{id}/export/{format}` — one file of a diagram, in a wanted form, handed over
 * for the browser to save. Links in the drawing (`diagram:`, `document:`, `wireframe:` references)
 * are turned into addresses inside the diagram's workspace.
 * An unknown format or a missing diagram is `404`, a scale outside [DiagramExport.SCALES] is `400`, and a refused
 * export is `422` with its reason as plain text.
 */
@RestController
class DiagramExportAPI(
    private val api: DiagramAPI,
    private val export: DiagramExport,
    private val audit: WorkspaceAuditRecorder,
    private val web: WebProperties,
) {
    @GetMapping("/api/diagrams/{id}/export/{format}")
    fun download(
        @PathVariable id: Long,
        @PathVariable format: String,
        @RequestParam(required = false) scale: Int?,
    ): ResponseEntity<ByteArray> {
        // The format key is matched before the scale is checked, so an unknown format answers 404
        // even when the scale is also wrong.
        val asked = DiagramFormat.byKey(format) ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).build()
        // A missing scale is left to the export to choose; only a scale that was given must be one
        // of the listed values.
        if (scale != null && scale !in DiagramExport.SCALES) {
            return ResponseEntity.badRequest()
                .contentType(MediaType.TEXT_PLAIN)
                .body(
                    "A scale is one of ${DiagramExport.SCALES.joinToString(", ")}."
                        .toByteArray(),
                )
        }
        val diagram = try {
            api.find(id)
        } catch (missing: DiagramNotFoundException) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }
        // The same diagram id both loads the drawing and is passed to the export, and each link is
        // resolved against this diagram's workspace.
        return when (val made = export.export(api.drawing(requireNotNull(diagram.id)), asked, scale, diagram.id) { address(diagram.workspaceId, it) }) {
            is DiagramExport.Made.Written -> {
                // Only a written file is recorded in the workspace audit; a refused export leaves
                // no entry.
                audit.record(
                    diagram.workspaceId,
                    WorkspaceAuditCategory.WORKSPACE,
                    "Diagram ${diagram.name} exported as ${asked.name}",
                )
                // Text formats name UTF-8 as their charset, which matches the bytes read by
                // DiagramFile.text.
                ResponseEntity.ok()
                    .contentType(
                        MediaType.parseMediaType(
                            asked.contentType + (if (asked.text) ";charset=UTF-8" else ""),
                        ),
                    )
                    .header(
                        "Content-Disposition",
                        ContentDisposition.attachment()
                            .filename(fileName(diagram.name, asked.extension), StandardCharsets.UTF_8)
                            .build()
                            .toString(),
                    )
                    .header("X-Content-Type-Options", "nosniff")
                    // A picture can carry link and markup of its own; keep the saved file from
                    // running script when a browser opens it.
                    .header(
                        "Content-Security-Policy",
                        "sandbox; default-src 'none'; style-src 'unsafe-inline'",
                    )
                    .body(made.file.bytes)
            }
            // A refusal answers 422, with its reason as plain text.
            is DiagramExport.Made.Refused ->
                ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(made.reason.toByteArray())
        }
    }

    /**
     * Where a link in a drawing leads. An `http`, `https` or `mailto` link leaves as it was typed;
     * a `diagram:`, `document:` or `wireframe:` reference becomes an address in the workspace under
     * the web base URL; anything else leads nowhere.
     */
    private fun address(
        workspaceId: Long,
        link: String,
    ): String? {
        val said = link.trim()
        if (said.matches(Regex("^(https?://|mailto:)\\S+$", RegexOption.IGNORE_CASE))) return said
        // The entity must be all digits, so `diagram:12x` or `diagram:` leads nowhere.
        val (kind, entity) = Regex("^(diagram|document|wireframe):(\\d+)$", RegexOption.IGNORE_CASE)
            .find(said)?.destructured ?: return null
        val place =
            when (kind.lowercase()) {
                "diagram" -> "explore/diagrams"
                "document" -> "design/documents"
                else -> "design/wireframes"
            }
        return "${web.baseUrl.trimEnd('/')}/workspace/$workspaceId/$place/$entity"
    }

    companion object {
        /**
         * `Checkout flow.svg` for a diagram named `Checkout flow`.
         * Only what a save dialog can't handle is replaced — a path separator, the characters
         * Windows forbids, control characters — keeping letters of any alphabet.
         */
        fun fileName(
            name: String,
            extension: String,
        ): String {
            // For `  a/b:c.  ` this gives `a-b-c`; a name made only of forbidden characters falls
            // back to `diagram`.
            val safe =
                name.trim()
                    .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "-")
                    .trim('-', ' ', '.')
                    .take(120)
                    .ifEmpty { "diagram" }
            return "$safe.$extension"
        }
    }
}

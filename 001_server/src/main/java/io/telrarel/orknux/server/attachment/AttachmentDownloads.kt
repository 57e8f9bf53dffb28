package io.telrarel.orknux.server.attachment

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.springframework.core.io.InputStreamResource
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Component

/**
 * Streams a stored attachment as an HTTP download, with a Content-Length and the original name (RFC 5987, for
 * accents and spaces). Only the formats a browser shows inline carry inline: everything else is sent as a download.
 *
 * [reading] additionally lets the readable formats show inline, under a stricter Content-Security-Policy.
 */
@Component
class AttachmentDownloads(private val store: AttachmentStore) {

    /**
     * The stream is opened only after the headers are built, and the response body owns it from
     * then on.
     */
    fun serve(
        filename: String, contentType: String, sizeBytes: Long, location: String, reading: Boolean = false,
    ): ResponseEntity<InputStreamResource> {
        // URLEncoder writes spaces as "+", which RFC 5987 does not read as a space, so each is
        // turned into "%20". A file "my report.pdf" is sent as filename*=UTF-8''my%20report.pdf.
        val name = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20")
        // Parameters and case are dropped only for the set lookups. "Text/HTML; charset=utf-8"
        // matches "text/html", while the header keeps the declared value.
        val type = contentType.lowercase().substringBefore(';').trim()

        // A readable type shows inline only when the caller passes reading; otherwise an HTML or
        // PDF file is sent as a download.
        val readable = reading && type in READABLE
        // A type not shown inline is served as application/octet-stream, so the browser never
        // renders it whatever was declared.
        val shown = type in SHOWABLE || readable

        return ResponseEntity.ok()
            .contentType(if (shown) MediaType.parseMediaType(contentType) else MediaType.APPLICATION_OCTET_STREAM)
            .header(HttpHeaders.CONTENT_DISPOSITION, (if (shown) "inline" else "attachment") + "; filename*=UTF-8''$name")
            .header(HttpHeaders.CONTENT_LENGTH, sizeBytes.toString())
            // The download is served from this origin, so the document is sandboxed and may load nothing beyond
            // what the policy names, and only this origin may frame it.
            .header(
                "Content-Security-Policy",
                if (readable) {
                    "default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:; frame-ancestors 'self'; sandbox"
                } else {
                    "default-src 'none'; img-src 'self'; frame-ancestors 'self'; sandbox"
                }
            )
            // The older header for the same framing rule.
            .header("X-Frame-Options", "SAMEORIGIN")
            // Stops a browser sniffing a different type than the one that is served.
            .header("X-Content-Type-Options", "nosniff")
            .body(InputStreamResource(store.open(location)))
    }

    companion object {
        /** Only these show inline. SVG is not among them. */
        val SHOWABLE = setOf(
            "image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp",
            "video/mp4", "video/webm", "video/ogg",
            "audio/mpeg", "audio/flac", "audio/wav", "audio/ogg", "audio/mp4", "audio/aac",
        )

        /** Shown inline only when the caller asks to read them in place. */
        val READABLE = setOf(
            "text/html",
            "text/plain",
            "text/markdown",
            "application/pdf",
        )
    }
}

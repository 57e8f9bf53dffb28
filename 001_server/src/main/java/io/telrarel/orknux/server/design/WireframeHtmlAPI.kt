/*
 * Serves a wireframe's rendered page as a download: WireframeAPI supplies the page, and its name
 * and HTML become a UTF-8 attachment.
 */
package io.telrarel.orknux.server.design

import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RestController

/**
 * Where a wireframe's page leaves the store, as a download. The page itself is built in [WireframeHtml].
 */
@RestController
class WireframeHtmlAPI(private val api: WireframeAPI) {

    @GetMapping("/api/wireframes/{id}/html")
    fun download(@PathVariable id: Long): ResponseEntity<ByteArray> {
        val page = api.html(id, true)
        // The filename is set with a UTF-8 charset so non-ASCII names survive. nosniff and the
        // sandboxing policy stop an opened copy from running scripts or loading anything beyond
        // inline styles and data: images.
        return ResponseEntity.ok()
                .contentType(MediaType("text", "html", Charsets.UTF_8))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(WireframeHtml.fileName(page.name, "html"), Charsets.UTF_8).build().toString())
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "sandbox; default-src 'none'; style-src 'unsafe-inline'; img-src data:")
                .body(page.html.toByteArray(Charsets.UTF_8))
    }
}

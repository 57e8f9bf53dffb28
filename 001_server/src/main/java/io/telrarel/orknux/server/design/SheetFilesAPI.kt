/*
 * Serves GET /api/sheets/{id}/export/{format}, with an optional tab query parameter, by handing
 * the request to SheetAPI.export. Its two refusals become HTTP 400 and 404, and any other
 * exception propagates. The returned file's type, name and bytes become an attachment download.
 */
package io.telrarel.orknux.server.design

import java.nio.charset.StandardCharsets

import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

/**
 * Serves a sheet's export as a file download.
 */
@RestController
class SheetFilesAPI(private val api: SheetAPI) {

    @GetMapping("/api/sheets/{id}/export/{format}")
    fun export(
        @PathVariable id: Long,
        @PathVariable format: String,
        @RequestParam(required = false) tab: Int?,
    ): ResponseEntity<ByteArray> {
        val file = try {
            api.export(id, format, tab)
        } catch (e: SheetFormatUnknownException) {
            // The 400 carries the exception's message, which names the format that was asked for.
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, e.message)
        } catch (e: SheetNotFoundException) {
            // The 404 deliberately carries no message.
            throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }

        // parseMediaType throws if the file's content type is not a valid media type. The nosniff
        // header keeps browsers from second-guessing that declared type.
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(file.contentType))
            // The filename is sent encoded as UTF-8.
            .header(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment()
                    .filename(file.filename, StandardCharsets.UTF_8)
                    .build().toString(),
            )
            .header("X-Content-Type-Options", "nosniff")
            .body(file.bytes)
    }
}

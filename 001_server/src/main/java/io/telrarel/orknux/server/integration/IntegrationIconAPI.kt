/*
 * Serves an integration's icon bytes from the marketplace over HTTP. It sends the dark variant
 * when the dark parameter is true and the light one by default, and answers 404 when the
 * marketplace has no icon for the key.
 */
package io.telrarel.orknux.server.integration

import io.telrarel.orknux.server.plugin.Marketplace
import org.springframework.http.CacheControl
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.time.Duration

@RestController
class IntegrationIconAPI(
    private val marketplace: Marketplace
) {
    @GetMapping("/api/integrations/{key}/icon")
    fun icon(
        @PathVariable key: String,
        @RequestParam(required = false, defaultValue = "false") dark: Boolean
    ): ResponseEntity<ByteArray> {
        val icon = marketplace.icon(key, dark) ?: return ResponseEntity.notFound().build()
        // The media type comes from the icon's own type string, and the response may be cached
        // privately for a year without revalidation.
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(icon.type))
            .cacheControl(CacheControl.maxAge(Duration.ofDays(365)).cachePrivate().immutable())
            // Lock the icon down so markup inside it cannot run scripts.
            .header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox")
            .header("X-Content-Type-Options", "nosniff")
            .body(icon.bytes)
    }
}

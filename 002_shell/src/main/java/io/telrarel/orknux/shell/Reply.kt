/*
 * A status with its raw body; ok means 200 to 299, and json does not parse a blank body.
 */
package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode

data class Reply(val status: Int, val body: String) {
    val ok get() = status in 200..299
    fun json(): JsonNode = if (body.isBlank()) Json.obj() else Json.parse(body)
}

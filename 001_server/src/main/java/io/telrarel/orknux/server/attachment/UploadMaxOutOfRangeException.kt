/*
 * Refusal for an upload limit below the first value of UPLOAD_MAX_MB, exposing the megabytes given
 * as its argument.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class UploadMaxOutOfRangeException(val megabytes: Int) :
    RuntimeException("Uploads cannot be limited to $megabytes MB. Choose ${UPLOAD_MAX_MB.first} MB or more."),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("megabytes" to megabytes)
}

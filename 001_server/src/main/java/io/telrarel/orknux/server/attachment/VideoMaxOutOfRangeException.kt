/*
 * Refusal for a model video size limit outside VIDEO_MAX_MB, naming both ends and exposing the
 * megabytes given as its argument.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class VideoMaxOutOfRangeException(val megabytes: Int) :
    RuntimeException("A video sent to a model cannot be limited to $megabytes MB. Choose between ${VIDEO_MAX_MB.first} and ${VIDEO_MAX_MB.last}."),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("megabytes" to megabytes)
}

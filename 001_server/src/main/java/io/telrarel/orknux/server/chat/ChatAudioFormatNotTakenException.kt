package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.AudioInput
import io.telrarel.orknux.server.graphql.Refusal

/**
 * A sound sent in a format the provider cannot take.
 *
 * [formats] is the comma-separated list of formats the provider does take.
 */
class ChatAudioFormatNotTakenException(
    val format: String,
    val provider: String,
    val formats: String,
) : RuntimeException(AudioInput.formatNotTaken(format, provider, formats.split(", "))), Refusal {

    /**
     * The keys here match the constructor fields, and formats stays the joined string that the
     * message splits back on ", ".
     */
    override val arguments: Map<String, String>
        get() = mapOf("format" to format, "provider" to provider, "formats" to formats)
}

package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when an upload is over the size limit. The size and the limit are carried as arguments, so they can be
 * shown without parsing the message.
 */
class AttachmentTooLargeException(
    val name: String,
    val sizeMb: Long,
    val limitMb: Long,
) : RuntimeException(
    "$name is $sizeMb MB; uploads are limited to $limitMb MB - an administrator can raise it in Admin Settings → Attachments"
), Refusal {

    /**
     * Exposes the figures by key so a caller can format its own message instead of parsing this
     * text.
     */
    override val arguments: Map<String, Any>
        get() = mapOf("name" to name, "sizeMb" to sizeMb, "limitMb" to limitMb)
}

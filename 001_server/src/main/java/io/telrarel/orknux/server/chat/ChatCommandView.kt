package io.telrarel.orknux.server.chat

/** A chat command as shown to the user. */
data class ChatCommandView(
    val name: String,
    val summary: String,
    val argument: String?,
    val parameter: String,
    val tool: String,
    val warning: String? = null,
)

package io.telrarel.orknux.server.mcp

/** The quick-chat conversation for one user in one workspace: the messages so far, the id of a
 *  pending question if any, and an error if any. */
data class QuickChatThread(
    val messages: List<Map<String, String>>,
    val pending: Long?,
    val error: String?,
)

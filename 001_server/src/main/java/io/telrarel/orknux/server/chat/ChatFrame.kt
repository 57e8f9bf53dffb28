package io.telrarel.orknux.server.chat

/**
 * One event pushed to a chat's subscribers.
 */
class ChatFrame(  val event: String,   val payload: Any)

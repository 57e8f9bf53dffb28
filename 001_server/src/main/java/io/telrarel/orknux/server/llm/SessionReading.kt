package io.telrarel.orknux.server.llm

/** How far the engine has read a prompt: its tokens in all, those it had cached and those processed so far. */
data class SessionReading(val total: Long, val cached: Long, val processed: Long)

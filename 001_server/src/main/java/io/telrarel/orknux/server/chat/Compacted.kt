package io.telrarel.orknux.server.chat

// The result of squeezing a session's history down to fit: how much went, what is left, and the
// summary standing where the long part was.
data class Compacted(val replaced: Int, val kept: Int, val tokens: Int, val summary: String)

package io.telrarel.orknux.server.llm

/** Published when something in a session's inbox falls due, so whatever runs the session can wake it. */
data class SessionEventDue(val sessionId: Long)

// PLACEHOLDER until issue 15 merges
package io.telrarel.orknux.server.llm

import org.springframework.stereotype.Service

/** A session's scratchpads; until the chat helpers join the build, no session has any. */
@Service
class SessionScratchpadService {
    fun find(sessionId: Long, name: String): SessionScratchpad? = null
}

package io.telrarel.orknux.server.chat

import org.springframework.stereotype.Component

/** The short phrase each built-in tool is listed with, read off the tools' own specs, for listings of what an agent may ask for. */
@Component
class BuiltInToolSummaries {
    /**
     * A spec with no summary is listed with its whole description.
     */
    fun summaries(): Map<String, String> = listOf(QuestionTools.SPEC, ChatModes.PRESENT_SPEC, AgentRunTools.SPEC)
        .associate { it.name to (it.summary ?: it.description) }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.agent.Agent
import org.springframework.stereotype.Component

/**
 * Shortest summary length, in characters, that counts as one.
 */
private const val SHORTEST_SUMMARY = 8

/**
 * Skill name matched by this exact text.
 */
private const val HTML_SKILL = "Complex HTML"

/**
 * The system prompt an agent answers under: its own instructions, then who it is where it has no
 * instructions of its own, so a subagent asked by another still knows what it is for.
 */
@Component
class AgentBriefing {

    /** The agent's system prompt, or null where it has nothing to say. */
    fun of(agent: Agent): String? {
        val own = agent.systemPrompt?.trim()?.ifEmpty { null }
        val about = agent.description?.trim()?.takeIf { it.length >= SHORTEST_SUMMARY }
        return when {
            own != null -> own
            about != null -> "You are ${agent.name}: $about"
            else -> null
        }
    }

}

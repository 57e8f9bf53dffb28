package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.attachment.DEFAULT_SCRATCHPAD_FILE_BYTES
import io.telrarel.orknux.server.regex.AuthoredRegex
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.OffsetDateTime
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * A session's scratchpads: found and listed by the tools that hand their content on (boxes, stored
 * files, goal reviews), and read, appended, searched and replaced by the agent's scratchpad tools.
 * Refusals are [IllegalArgumentException]s whose message the agent can act on.
 */
@Service
class SessionScratchpadService(
    private val pads: SessionScratchpadRepository,
    private val tuning: Tuning,
) {
    /** The session's scratchpads, by name. */
    fun list(sessionId: Long): List<SessionScratchpad> = pads.findBySessionIdOrderByNameAsc(sessionId)

    /** The scratchpad called [name] in the session, or null. */
    fun find(sessionId: Long, name: String): SessionScratchpad? = pads.findBySessionIdAndName(sessionId, name.trim())

    /** Adds [text] to the end of the scratchpad [name], opening it first when there is none. */
    @Transactional
    fun append(sessionId: Long, name: String, text: String, description: String? = null): SessionScratchpad {
        val key = name.trim()
        require(key.isNotEmpty() && key.length <= NAME_LENGTH) { "Name the scratchpad, in at most $NAME_LENGTH characters" }
        // The scratchpad limit is checked only when opening a new pad; appending to an existing
        // one never counts toward it.
        val pad = find(sessionId, key) ?: run {
            val most = tuning.get(Tunable.SCRATCHPADS_MOST)
            require(pads.countBySessionId(sessionId) < most) { "This conversation already has $most scratchpads, the most it may open" }
            SessionScratchpad(sessionId = sessionId, name = key)
        }
        // The size limit applies to the combined content. An append that would exceed it is
        // refused whole, and nothing is added.
        return written(pad, pad.content + text, description)
    }

    /**
     * Replaces [old] by [new] in the scratchpad [name], every time it stands there; with no [old],
     * the whole content. How many places were replaced (1 for the whole).
     */
    @Transactional
    fun replace(sessionId: Long, name: String, old: String?, new: String, description: String? = null): Int {
        val pad = find(sessionId, name) ?: throw IllegalArgumentException("This conversation has no scratchpad named ${name.trim()}")
        // A null or empty old text replaces the whole content. Searching for an empty string would
        // match between every pair of characters.
        if (old.isNullOrEmpty()) {
            written(pad, new, description)
            return 1
        }
        // This counts non-overlapping occurrences, the same places replace changes. For "aaa" and
        // old "aa", split gives ["", "a"], so the count is 1.
        val count = pad.content.split(old).size - 1
        require(count > 0) { "Scratchpad ${pad.name} does not hold that text; read it again and give the text exactly" }
        written(pad, pad.content.replace(old, new), description)
        return count
    }

    /** The lines of the session's scratchpads (or only [name]) that [pattern] matches, with [around] lines each side. */
    fun search(sessionId: Long, pattern: String, name: String? = null, around: Int = 1, most: Int = 50): List<ScratchpadGrepHit> {
        // The pattern length is checked before compiling. Each line is then matched with
        // REGEX_MATCH_SECONDS passed to AuthoredRegex.
        AuthoredRegex.tooLong(pattern)?.let { throw IllegalArgumentException(it) }
        val regex = runCatching { Regex(pattern) }.getOrElse { throw IllegalArgumentException("That is not a regular expression: ${it.message?.lineSequence()?.firstOrNull()}") }
        val seconds = tuning.get(Tunable.REGEX_MATCH_SECONDS)
        // A name that matches no pad gives an empty result, not an error.
        val searched = if (name == null) list(sessionId) else listOfNotNull(find(sessionId, name))
        val hits = mutableListOf<ScratchpadGrepHit>()
        for (pad in searched) {
            val lines = pad.content.lines()
            // at numbers hits within one pad, starting from 0 again for each pad.
            var at = 0
            lines.forEachIndexed { index, line ->
                if (hits.size < most && AuthoredRegex.containsMatchIn(regex, line, seconds)) {
                    // Context lines are clipped at the pad's edges; with around 1, a hit on the
                    // first line has no lines before it. Context may include other matching lines.
                    hits += ScratchpadGrepHit(
                        pad.name, index + 1, line,
                        lines.subList((index - around).coerceAtLeast(0), index),
                        lines.subList(index + 1, (index + 1 + around).coerceAtMost(lines.size)),
                        at++,
                    )
                }
            }
        }
        return hits
    }

    private fun written(pad: SessionScratchpad, content: String, description: String?): SessionScratchpad {
        // The check comes before any field is set, so a refused write leaves the pad unchanged.
        require(content.length <= DEFAULT_SCRATCHPAD_FILE_BYTES) { "A scratchpad holds at most $DEFAULT_SCRATCHPAD_FILE_BYTES characters" }
        pad.content = content
        // A blank or absent description keeps the old one. A longer one is cut to 500 characters
        // rather than refused.
        description?.trim()?.takeIf { it.isNotEmpty() }?.let { pad.description = it.take(DESCRIPTION_LENGTH) }
        pad.updatedAt = OffsetDateTime.now()
        return pads.save(pad)
    }

    companion object {
        const val NAME_LENGTH = 200
        const val DESCRIPTION_LENGTH = 500
    }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.attachment.DEFAULT_COMPACTION_SUMMARY_TOKENS
import io.telrarel.orknux.server.attachment.DEFAULT_COMPACT_AFTER_TOKENS
import io.telrarel.orknux.server.attachment.MAX_COMPACT_AFTER
import io.telrarel.orknux.server.attachment.MAX_SUMMARY_TOKENS
import io.telrarel.orknux.server.attachment.MIN_COMPACT_AFTER
import io.telrarel.orknux.server.attachment.MIN_SUMMARY_TOKENS
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.workspace.Workspace
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Keeps a long conversation within what a model reads: once it holds more tokens than its
 * workspace's compaction threshold, all but the last [KEPT_TURNS] are summed up by the model, within
 * the workspace's summary budget, in one system turn that stands where they were.
 */
@Service
class ChatCompaction(private val client: ModelChatClient, private val spend: SessionSpend) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** Whether [turns] are long enough to compact under [workspace]'s threshold. */
    fun due(workspace: Workspace?, turns: List<ChatTurn>): Boolean =
        turns.sumOf { it.content.length } / CHARS_PER_TOKEN >
            (workspace?.compactionThresholdTokens ?: DEFAULT_COMPACT_AFTER_TOKENS).coerceIn(MIN_COMPACT_AFTER, MAX_COMPACT_AFTER)

    /**
     * [turns] with their older part summed up, and what that came to; null when they are short
     * enough, or the model could not sum them up.
     */
    fun compactTurns(workspace: Workspace?, turns: List<ChatTurn>, modelId: Long): Pair<List<ChatTurn>, Compacted>? {
        // Tokens are guessed at four characters each: 48,000 characters count as 12,000 tokens
        // against the clamped threshold.
        if (!due(workspace, turns)) return null
        // A kept part must open with the person's words, so the cut moves back to a user turn.
        var cut = turns.size - KEPT_TURNS
        // With 30 turns the cut starts at 10 and moves back to an earlier user turn; 20 turns or
        // fewer, or no user turn before the cut, leave nothing to compact.
        while (cut > 0 && turns[cut].role != "user") cut--
        if (cut <= 0) return null
        val older = turns.subList(0, cut)
        val summaryTokens = (workspace?.compactionSummaryTokens ?: DEFAULT_COMPACTION_SUMMARY_TOKENS)
            .coerceIn(MIN_SUMMARY_TOKENS, MAX_SUMMARY_TOKENS)
        val transcript = older.joinToString("\n\n") { "${it.role}: ${it.content}" }
        val asked = listOf(
            ChatTurn("system", SUMMING_UP),
            ChatTurn("user", transcript),
        )
        val summed = client.complete(modelId, asked, brief = Brief(maxTokens = summaryTokens))
        // The spend is added even when summing up failed, and only where the workspace has an id.
        workspace?.id?.let { spend.add(null, it, modelId, summed) }
        if (summed !is ChatCompletion.Answered || summed.content.isBlank()) {
            log.info("The conversation in {} could not be summed up: {}", workspace?.name, (summed as? ChatCompletion.Failed)?.reason)
            return null
        }
        val summary = summed.content.trim()
        val kept = turns.subList(cut, turns.size)
        // Same four-character estimate: a 2,000-character summary and 38,000 kept characters come
        // to 10,000 tokens.
        val tokens = ((summary.length + kept.sumOf { it.content.length }) / CHARS_PER_TOKEN)
        // The summary stands as a user turn before the kept ones; Compacted carries the counts and
        // summary so the caller can rewrite what is stored.
        return (listOf(ChatTurn("user", "$EARLIER\n\n$summary")) + kept) to Compacted(older.size, kept.size, tokens, summary)
    }

    companion object {
        const val KEPT_TURNS = 20
        private const val CHARS_PER_TOKEN = 4
        const val EARLIER = "Earlier in this conversation, summed up:"
        private const val SUMMING_UP = "Sum up the conversation you are given for the one who carries it on: what was asked, " +
            "what was found and decided, and what is still open. Keep names, numbers and ids exactly. Write only the summary."
    }
}

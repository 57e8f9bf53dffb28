package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.SessionSpend
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

/**
 * One quick-chat answer: the workspace's quick chat model asked about the page the person is on,
 * with the `orknux_*` tools to look things up - and, where the workspace lets its quick chat
 * write, to change them - until it answers.
 */
@Service
class QuickChat(
    private val models: ModelChatClient,
    @param:Lazy private val orknux: OrknuxTools,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
) {

    /** What the model came to, and the tools it called that change things. */
    data class Written(val completion: ChatCompletion, val changed: List<String>)

    fun answer(
        modelId: Long,
        workspaceId: Long,
        mayWrite: Boolean,
        page: PageContext?,
        turns: List<ChatTurn>,
        userId: String,
    ): Written {
        val scope = OrknuxScope(workspaceId, mayWrite = mayWrite, actor = userId)
        val tools = orknux.specs(scope)
        /**
         * Tools offered in a bare scope count as reading. Any other name the model calls goes into
         * "changed", even one that failed or was never offered.
         */
        val reading = orknux.specs(OrknuxScope(workspaceId)).map { it.name }.toSet()
        val conversation = mutableListOf(ChatTurn("system", briefing(page, mayWrite)))
        conversation.addAll(turns)
        val changed = mutableListOf<String>()
        val rounds = settings.chatMaxRounds()
        /**
         * Example: with 3 rounds, the first two offer tools and the third offers none. With 0
         * rounds nothing is asked and the Failed answer below is returned.
         */
        repeat(rounds) { round ->
            // The last round offers no tools, so the model has to answer.
            val last = round == rounds - 1
            // Every completion's spend is added, with no session, including rounds that only
            // called tools.
            when (val said = models.complete(modelId, conversation, if (last) emptyList() else tools).also { spend.add(null, workspaceId, modelId, it) }) {
                is ChatCompletion.CalledTools -> {
                    conversation.add(said.turn)
                    for (call in said.calls) {
                        // A tool outside this scope is answered with an error rather than run.
                        val got = if (tools.any { it.name == call.name }) orknux.run(scope, call.name, call.arguments)
                        else """{"error":"There is no tool called ${call.name} here"}"""
                        if (call.name !in reading && call.name !in changed) changed.add(call.name)
                        conversation.add(ChatTurn("user", got, toolCallId = call.id))
                    }
                }
                else -> return Written(said, changed)
            }
        }
        /**
         * Reached only when the model still called tools in the last round, or when there were no
         * rounds.
         */
        return Written(ChatCompletion.Failed("The model asked for a tool when it was offered none."), changed)
    }

    private fun briefing(page: PageContext?, mayWrite: Boolean): String = buildString {
        append("You answer quick questions about an Orknux workspace, briefly. ")
        append("Look things up with the orknux tools rather than guessing. ")
        append(if (mayWrite) "You may change the workspace where asked to. " else "You may read the workspace but not change it. ")
        if (page != null) append("The person is looking at ").append(page.label ?: "a page").append(page.path?.let { " ($it)" } ?: "").append(".")
    }
}

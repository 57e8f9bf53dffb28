package io.telrarel.orknux.shell

/**
 * Feeds the completer from what the interactive shell knows: its agents, workspaces, skills, models,
 * branches, files, and how many attachments, links and subagents there are to number.
 */
internal class CompletionSourceBridge(private val interactive: Interactive) : CompletionSources {
    override fun agents(): List<String> = interactive.agents.map { it.name }

    override fun workspaces(): List<String> = interactive.workspacesCached().map { it.name }

    override fun skills(): List<String> = interactive.skillsCached().map { it.key }

    override fun marker(): String? = interactive.conversation.workspace.commandMarker

    override fun models(): List<String> = runCatching { interactive.modelsCached().map { it.name } }.getOrDefault(emptyList())

    override fun chats(): List<String> =
        runCatching { interactive.api.chats(interactive.conversation.workspace.id).map { it.title } }.getOrDefault(emptyList())

    override fun refs(): List<String> = interactive.branches()

    override fun efforts(): List<String> = interactive.efforts()

    override fun attachments(): Int = interactive.attachments.size

    override fun links(): Int = interactive.lastTurn?.links?.size ?: 0

    override fun subagents(): Int = interactive.conversation.llmSessionId
        ?.let { runCatching { interactive.api.subagents(it).size }.getOrNull() } ?: 0

    override fun files(prefix: String): List<String> = interactive.files(prefix)
}

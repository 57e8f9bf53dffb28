package io.telrarel.orknux.shell

/**
 * How a command turns what the user typed, and what a previous run remembered, into the workspace
 * and agent it should act on.
 *
 * Precedence is the same at both steps: what was typed wins, what was remembered answers next, and
 * asking is the last resort. A remembered fact is checked before it is believed.
 */
object Connection {

    fun clientFor(store: ConfigStore, config: Config): OrknuxClient {
        val server = config.server
            ?: throw IllegalArgumentException("No server is configured.")

        return OrknuxClient(
            server = server,
            token = config.token,
            cookies = config.cookies,
            // Renewed cookies are merged into whatever is persisted now, under the store's lock,
            // rather than saved from this copy of the config.
            //
            // Best effort: if saving fails the command still goes on.
            onCookies = { state ->
                runCatching {
                    // Merging through update means cookies renewed by another process are not
                    // overwritten by this stale copy.
                    store.update { it.copy(cookies = state) }
                    Unit
                }
            },
        )
    }

    fun workspace(
        api: Api,
        config: Config,
        /** The `-w` argument, if one was given. */
        named: String?,
        /** Picks one when the server has several and nothing else settled it. */
        choose: (List<Workspace>) -> Workspace?,
    ): Workspace? {
        // Lazy, so a remembered workspace that still exists is returned without listing them all.
        val all: List<Workspace> by lazy { api.workspaces() }

        if (named != null) {
            // An unknown name is an error rather than a fallback, because the user asked for that
            // one explicitly.
            return SlashCommands.pick(all, named) { it.name }
                ?: throw OrknuxException("There is no workspace \"$named\". Yours: ${all.joinToString { it.name }}")
        }

        // Verified rather than trusted: a remembered id can point at one that no longer exists.
        config.workspaceId?.let { id ->
            runCatching { api.workspace(id) }.getOrNull()?.let { return it }
        }

        // A lone workspace is taken without asking; with several, choose may return null, which
        // the caller gets back unchanged.
        return when (all.size) {
            0 -> throw OrknuxException("You have no workspace on this server.")
            1 -> all[0]
            else -> choose(all)
        }
    }

    fun agent(
        agents: List<Agent>,
        config: Config,
        named: String?,
        /** Reads the recent chats, only called when neither a name nor the config settled it. */
        recent: () -> List<Chat> = { emptyList() },
    ): Agent? {
        if (named != null) {
            return SlashCommands.pick(agents, named) { it.name }
                ?: throw OrknuxException("There is no agent \"$named\" here. Agents: ${agents.joinToString { it.name }}")
        }

        // A remembered agent that was removed is no error: the lookup simply falls through.
        config.agentId?.let { id ->
            agents.firstOrNull { it.id == id }?.let { return it }
        }

        // A failure reading recent chats is swallowed and means "ask", since this step is only a
        // guess.
        return lastTalkedTo(agents, runCatching { recent() }.getOrElse { emptyList() })
    }

    /**
     * The agent of the most recently active chat whose agent is still here. Null means "ask",
     * which is also the answer as soon as a more recent chat has no agent.
     */
    fun lastTalkedTo(agents: List<Agent>, chats: List<Chat>): Agent? {
        // A chat with no lastMessageAt sorts as the empty string, so it comes last among the
        // recent ones.
        for (chat in chats.sortedByDescending { it.lastMessageAt ?: "" }) {
            // Returning here rather than skipping means a newer chat with no agent overrides any
            // older chat that has one.
            val agentId = chat.agentId ?: return null
            agents.firstOrNull { it.id == agentId }?.let { return it }
        }
        return null
    }
}

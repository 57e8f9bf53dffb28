package io.telrarel.orknux.server.workspace

/**
 * A kind of thing an admin workspace's agents may read, by its [kind] name.
 */
enum class AdminWorkspaceScope(val kind: String) {
    SESSIONS("sessions"),

    CHATS("chats"),

    AGENTS("agents"),

    ACTIONS("actions"),

    WORKFLOWS("workflows"),

    RUNS("runs"),

    REPORTS("reports"),
    ;

    companion object {
        /**
         * Every scope is on by default.
         */
        val STARTS_ON: Set<AdminWorkspaceScope> = entries.toSet()

        /**
         * Looks a scope up by kind, trimmed and ignoring case; null for no match.
         */
        fun ofKind(kind: String?): AdminWorkspaceScope? {
            // Null, or a kind that trims to nothing, yields null; " Chats " matches CHATS.
            val wanted = kind?.trim() ?: return null
            // Kinds are unique, so at most one entry can match.
            return entries.firstOrNull { it.kind.equals(wanted, ignoreCase = true) }
        }
    }
}

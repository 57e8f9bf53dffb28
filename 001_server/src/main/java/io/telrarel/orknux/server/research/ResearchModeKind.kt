package io.telrarel.orknux.server.research

/** What kind of research mode a mode is. */
enum class ResearchModeKind {
    SHALLOW,
    MEDIUM,
    DEEP,
    /**
     * The only kind outside the seeded three, per existsByWorkspaceIdAndKindNot.
     */
    CUSTOM,
}

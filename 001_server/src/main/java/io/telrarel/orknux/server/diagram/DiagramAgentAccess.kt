package io.telrarel.orknux.server.diagram

/** Whether agents may change a diagram or only read it. */
enum class DiagramAgentAccess {
    /**
     * Stored by name in agent_access, so renaming a constant breaks saved rows.
     */
    READ,
    CHANGE,
}

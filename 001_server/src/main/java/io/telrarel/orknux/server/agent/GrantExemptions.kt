package io.telrarel.orknux.server.agent

/** The IDs exempted in a workspace. */
interface GrantExemptions {
    /**
     * Returns the exempted IDs for one workspace.
     */
    fun exempt(workspaceId: Long): Set<Long>
}

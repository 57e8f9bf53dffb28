package io.telrarel.orknux.server.library

import org.springframework.data.jpa.repository.JpaRepository

/** Stores the workspaces' script libraries. */
interface ScriptLibraryRepository : JpaRepository<ScriptLibrary, Long> {
    /**
     * The list is ordered by key so it reads the same on every call.
     */
    fun findByWorkspaceIdOrderByKeyAsc(workspaceId: Long): List<ScriptLibrary>

    /**
     * This is null when the key is free. Adding a library refuses a key that already has a row.
     */
    fun findByWorkspaceIdAndKey(workspaceId: Long, key: String): ScriptLibrary?
}

package io.telrarel.orknux.server.llm

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query

/**
 * Entries are keyed by (sessionId, name), so findById needs both parts; the queries below filter
 * by session alone or by file.
 */
interface LlmSessionStoreRepository : JpaRepository<LlmSessionStoreEntry, LlmSessionStoreKey> {
    /**
     * Returns an empty list, not null, when the session has no entries.
     */
    fun findBySessionId(sessionId: Long): List<LlmSessionStoreEntry>
    /**
     * Counts without loading the entries, so an entry count for a session needs no full fetch.
     */
    fun countBySessionId(sessionId: Long): Long

    /** Attachment IDs referenced by a session's entries. */
    @Query("select e.attachmentId from LlmSessionStoreEntry e where e.sessionId = :sessionId and e.attachmentId is not null")
    fun attachmentIdsOf(sessionId: Long): List<Long>

    /** Entry names within a session that reference [attachmentId]. */
    @Query("select e.name from LlmSessionStoreEntry e where e.sessionId = :sessionId and e.attachmentId = :attachmentId")
    fun keysOf(sessionId: Long, attachmentId: Long): List<String>

    /** Deletes the entries backed by the given temporary file; returns the number deleted. */
    @Modifying
    @Query("delete from LlmSessionStoreEntry e where e.temporaryFileId = :fileId")
    fun deleteByTemporaryFileId(fileId: Long): Int
}

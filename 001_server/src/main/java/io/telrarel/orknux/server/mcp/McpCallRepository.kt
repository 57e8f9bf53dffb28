package io.telrarel.orknux.server.mcp

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

/** Recorded MCP calls. */
interface McpCallRepository : JpaRepository<McpCall, Long>, JpaSpecificationExecutor<McpCall> {

    /** Deletes calls made before [before]; returns the number of rows deleted. */
    @Modifying
    @Transactional
    @Query("delete from McpCall c where c.at < :before")
    fun forgetBefore(before: OffsetDateTime): Int

    /** Deletes calls whose client session was last seen before [before]. */
    @Modifying
    @Transactional
    @Query("delete from McpCall c where c.sessionId in (select s.id from McpClientSession s where s.lastSeenAt < :before)")
    fun forgetOfSessionsSeenBefore(before: OffsetDateTime): Int
}

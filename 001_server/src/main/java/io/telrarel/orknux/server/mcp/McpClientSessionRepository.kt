package io.telrarel.orknux.server.mcp

import java.time.OffsetDateTime
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

/** MCP client sessions this server has seen. */
interface McpClientSessionRepository : JpaRepository<McpClientSession, Long>,
        JpaSpecificationExecutor<McpClientSession> {

    /**
     * Returns null when no session has this key.
     */
    fun findBySessionKey(sessionKey: String): McpClientSession?

    /** Whether the user has an open session seen after [since]. */
    fun existsByUsernameIgnoreCaseAndEndedAtIsNullAndLastSeenAtAfter(username: String,
                                                                    since: OffsetDateTime): Boolean

    /**
     * The most recently seen open session of the same user, workspace, token, address and user agent
     * that was seen after [after].
     */
    fun findFirstByWorkspaceIdAndUsernameAndTokenIdAndIpAddressAndUserAgentAndEndedAtIsNullAndLastSeenAtAfterOrderByLastSeenAtDesc(
            workspaceId: Long,
            username: String,
            tokenId: Long?,
            ipAddress: String,
            userAgent: String?,
            after: OffsetDateTime,
    ): McpClientSession?

    @Modifying
    @Transactional
    @Query("update McpClientSession s set s.hostname = :hostname where s.id = :id")
    fun nameHost(id: Long, hostname: String): Int

    /**
     * Moves only lastSeenAt and leaves the call count as it is. This bulk update bypasses any
     * loaded entity, so a McpClientSession already held in memory keeps its old value.
     */
    @Modifying
    @Transactional
    @Query("update McpClientSession s set s.lastSeenAt = :at where s.id = :id")
    fun seen(id: Long, at: OffsetDateTime): Int

    /**
     * Increments in the database rather than reading and writing the entity, so concurrent calls
     * on one session are not lost. It also refreshes lastSeenAt. It returns 0 when the id matches
     * no row.
     */
    @Modifying
    @Transactional
    @Query("update McpClientSession s set s.calls = s.calls + 1, s.lastSeenAt = :at where s.id = :id")
    fun called(id: Long, at: OffsetDateTime): Int

    // Deletes sessions last seen before the given time.
    @Modifying
    @Transactional
    @Query("delete from McpClientSession s where s.lastSeenAt < :before")
    fun forgetSeenBefore(before: OffsetDateTime): Int
}

package io.telrarel.orknux.server.flag

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One flag an agent raised against a session: a type, the moment it was set, a severity and a free-form note. It
 * points at the chat by workspace plus session id, and is cleared rather than deleted — [clearedAt] and [clearedBy]
 * record when and by whom.
 */
@Entity
@Table(name = "session_flag")
class SessionFlag(

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "flagged_at", nullable = false)
    val flaggedAt: OffsetDateTime,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    /** The agent that raised it, kept by name rather than as a foreign key. */
    @Column(name = "agent_name", nullable = false)
    val agentName: String,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    val type: SessionFlagType,

    // Open-ended: no scale is imposed here.
    @Column(nullable = false)
    val severity: Int,

    // Free text: what happened.
    @Column(nullable = false, columnDefinition = "TEXT")
    val note: String,

    /** Set when the flag is cleared. */
    @Column(name = "cleared_at")
    var clearedAt: OffsetDateTime? = null,

    @Column(name = "cleared_by")
    var clearedBy: String? = null,
) {
    /**
     * Derived rather than stored, so the state cannot disagree with clearedAt; clearedBy plays no
     * part in it.
     */
    val state: SessionFlagState get() = if (clearedAt == null) SessionFlagState.OPEN else SessionFlagState.CLEARED
}

package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * What a session's agent was last briefed with, keyed by the session's id: its system prompt and tool
 * list, so the next turn can tell whether they changed and what the model has already seen.
 */
@Entity
@Table(name = "llm_session_frame")
class LlmSessionFrame(
    @Id
    val id: Long = 0,
    @Column(name = "agent_id", nullable = false)
    var agentId: Long = 0,
    @Column(name = "model_id", nullable = false)
    var modelId: Long = 0,
    @Column(name = "agent_stamp", nullable = false)
    var agentStamp: Long = 0,
    @Column(name = "system_turn", columnDefinition = "text")
    var systemTurn: String? = null,
    @Column(nullable = false, columnDefinition = "text")
    var tools: String = "",
    @Column(nullable = false)
    var hunting: Boolean = false,
    @Column(name = "seen_system", columnDefinition = "text")
    var seenSystem: String? = null,
    @Column(name = "seen_tools", nullable = false, columnDefinition = "text")
    var seenTools: String = "",
    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
)

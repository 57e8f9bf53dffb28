package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/// A standing instruction, bound to a chat, that the server keeps working:
/// run an iteration, have the reviewing model judge it against [condition], and run another
/// iteration if it is not met - up to [maxIterations].
@Entity
@Table(name = "chat_goal")
class ChatGoal(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "llm_session_id", nullable = false)
    val llmSessionId: Long,

    @Column(name = "chat_id")
    val chatId: Long? = null,

    @Column(nullable = false, columnDefinition = "text")
    val goal: String,

    @Column(nullable = false, columnDefinition = "text")
    val condition: String,

    @Column(name = "max_iterations", nullable = false)
    val maxIterations: Int,

    /** Starts at 0 */
    @Column(nullable = false)
    var iteration: Int = 0,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var status: ChatGoalStatus = ChatGoalStatus.RUNNING,

    /** The reviewer's latest feedback, if any */
    @Column(name = "last_feedback", columnDefinition = "text")
    var lastFeedback: String? = null,

    @Column(name = "reviewer_model_id", nullable = false)
    val reviewerModelId: Long,

    @Column(name = "reviewer_instructions", columnDefinition = "text")
    val reviewerInstructions: String? = null,

    @Column(name = "reviewer_agent_id")
    var reviewerAgentId: Long? = null,

    /** Who started the goal */
    @Column(name = "started_by", nullable = false, length = 200)
    val startedBy: String,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
)

package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * One agent conversation, or one subagent's part of it: the row its events, prompt, store and spend
 * hang from. Found again by its workspace and [sessionKey] (`<keyPrefix>:<key>`); the spend columns are
 * running totals that [LlmSessionRepository.addSpend] adds to.
 */
@Entity
@Table(name = "llm_session")
class LlmSession(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(name = "session_key", nullable = false, length = 500)
    val sessionKey: String = "",

    @Column(name = "key_prefix", length = 100)
    val keyPrefix: String? = null,

    @Column(name = "parent_session_id")
    var parentSessionId: Long? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(length = 500)
    var title: String? = null,

    /** The agent the session runs, as a JSON document (agentId, agent, systemPrompt, tools, findable). */
    @Column(name = "agent_details", columnDefinition = "text")
    var agentDetails: String? = null,

    /** The names of the tools found and loaded in this session, one a line. */
    @Column(name = "tools_found", columnDefinition = "text")
    var toolsFound: String? = null,

    @Column(name = "spent_input_tokens", nullable = false)
    val spentInputTokens: Long = 0,

    @Column(name = "spent_output_tokens", nullable = false)
    val spentOutputTokens: Long = 0,

    @Column(name = "spent_cached_input_tokens", nullable = false)
    val spentCachedInputTokens: Long = 0,

    @Column(name = "spent_cost", nullable = false, precision = 19, scale = 6)
    val spentCost: BigDecimal = BigDecimal.ZERO,

    @Column(name = "spent_partly_unpriced", nullable = false)
    val spentPartlyUnpriced: Boolean = false,
)

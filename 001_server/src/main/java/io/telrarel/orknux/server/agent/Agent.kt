package io.telrarel.orknux.server.agent

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table
import java.time.OffsetDateTime
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode

/**
 * An agent of a workspace: the model it thinks with, its system prompt, and what it is granted
 * (tools, skills, catalogs, connections, other agents). Its grants are lists by name so a grant
 * outlives a catalog being renamed elsewhere and can be cleared when it dangles. Temporary agents
 * are made by another agent for one conversation and removed with it.
 */
@Entity
@Table(name = "agent")
class Agent(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 255)
    var name: String,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var type: AgentType,
    @Column(length = 1000)
    var description: String? = null,
    @Column(name = "system_prompt", columnDefinition = "text")
    var systemPrompt: String? = null,
    @Column(nullable = false)
    var enabled: Boolean = true,
    @Column(name = "model_id")
    var modelId: Long? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_mcp_server", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "server", nullable = false)
    var mcpServers: MutableList<String> = mutableListOf(),
    @Column(name = "orknux_access", nullable = false)
    var orknuxAccess: Boolean = false,
    @Column(name = "may_ask_for_tools", nullable = false)
    var mayAskForTools: Boolean = false,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_box_label", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "label", nullable = false)
    var boxLabels: MutableList<String> = mutableListOf(),
    @Column(name = "artifact_access", nullable = false)
    var artifactAccess: Boolean = false,
    @Column(name = "finish_access", nullable = false)
    var finishAccess: Boolean = false,
    @Column(name = "picture_link_access", nullable = false)
    var pictureLinkAccess: Boolean = false,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_memory_catalog", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "catalog", nullable = false)
    var memoryCatalogs: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_secret_catalog", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "catalog", nullable = false)
    var secretCatalogs: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_variable_catalog", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "catalog", nullable = false)
    var variableCatalogs: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_skill_catalog", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "catalog", nullable = false)
    var skillCatalogs: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_hidden_skill", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "skill", nullable = false)
    var hiddenSkills: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_required_skill", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "skill", nullable = false)
    var requiredSkills: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_granted_tool", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "tool", nullable = false)
    var tools: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_hidden_tool", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "tool", nullable = false)
    var hiddenTools: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_required_tool", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "tool", nullable = false)
    var requiredTools: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_delegated_tool", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "tool", nullable = false)
    var delegatedTools: MutableList<String> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_connection", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "connection_id", nullable = false)
    var connections: MutableList<Long> = mutableListOf(),
    /** The agents this one may ask. */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_asked_agent", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "asked_agent_id", nullable = false)
    var agents: MutableList<Long> = mutableListOf(),
    @Column(name = "max_tools")
    var maxTools: Int? = null,
    /** The models this agent may make temporary agents with. */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_creatable_model", joinColumns = [JoinColumn(name = "agent_id")])
    @OrderColumn(name = "position")
    @Column(name = "model_id", nullable = false)
    var creatableModelIds: MutableList<Long> = mutableListOf(),
    @Column(length = 64)
    var icon: String? = null,
    @Column(name = "memory_share")
    var memoryShare: Int? = null,
    @Column(name = "max_rounds")
    var maxRounds: Int? = null,
    @Column(name = "max_subagents_at_once")
    var maxSubagentsAtOnce: Int? = null,
    @Column(name = "reasoning_effort", length = 32)
    var reasoningEffort: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var chattiness: Chattiness = Chattiness.MEDIUM,
    @Column(nullable = false)
    val temporary: Boolean = false,
    @Column(name = "created_by_session_id")
    val createdBySessionId: Long? = null,
    @Column(name = "created_by_agent_id")
    val createdByAgentId: Long? = null,
    @Column(name = "added_by", length = 255)
    val addedBy: String? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)

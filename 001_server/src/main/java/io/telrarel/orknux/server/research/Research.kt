package io.telrarel.orknux.server.research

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
 * A research run: the question asked, the settings it ran with and what it produced.
 */
@Entity
@Table(name = "research")
class Research(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(nullable = false, columnDefinition = "text") val question: String,
    // The mode record the run was set up from, stored beside a copy of its name.
    @Column(name = "mode_id") val modeId: Long? = null,
    @Column(name = "mode_name", nullable = false, length = 100) val modeName: String,
    @Column(name = "workflow_id", nullable = false) val workflowId: Long,
    @Column(name = "workflow_name", nullable = false, length = 255) val workflowName: String,
    @Column(name = "model_id") val modelId: Long? = null,
    @Column(name = "model_name", length = 255) val modelName: String? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val language: ResearchLanguage,
    @Enumerated(EnumType.STRING) @Column(name = "output_format", nullable = false, length = 16) val outputFormat: ResearchOutputFormat,
    @Column(nullable = false, columnDefinition = "text") val sources: String,
    @Column(name = "use_web_search", nullable = false) val useWebSearch: Boolean = true,
    @Column(name = "include_images", nullable = false) val includeImages: Boolean = false,
    @Column(nullable = false) val review: Boolean = false,
    // Who reviews.
    @Column(name = "reviewer_model_id") val reviewerModelId: Long? = null,
    @Column(name = "reviewer_model_name", length = 255) val reviewerModelName: String? = null,
    // The agents a multi-agent run used, by role, each beside a copy of its name.
    @Column(name = "planner_agent_id") val plannerAgentId: Long? = null,
    @Column(name = "planner_agent_name", length = 255) val plannerAgentName: String? = null,
    @Column(name = "writer_agent_id") val writerAgentId: Long? = null,
    @Column(name = "writer_agent_name", length = 255) val writerAgentName: String? = null,
    @Column(name = "reviewer_agent_id") val reviewerAgentId: Long? = null,
    @Column(name = "reviewer_agent_name", length = 255) val reviewerAgentName: String? = null,
    // How a multi-agent run walks the report it makes.
    @Enumerated(EnumType.STRING) @Column(name = "agent_mode", length = 16) val agentMode: ResearchAgentMode? = null,
    // The review rounds of the run, stored as text.
    @Column(name = "review_rounds", columnDefinition = "text") var reviewRounds: String? = null,
    // The follow-up questions written for the run, stored as text.
    @Column(name = "follow_ups", columnDefinition = "text") var followUps: String? = null,
    @Column(name = "follow_up_count") val followUpCount: Int? = null,
    // The earlier run this one follows up on.
    @Column(name = "parent_research_id") val parentResearchId: Long? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var status: ResearchStatus = ResearchStatus.RUNNING,
    // The workflow execution the run handed its findings to.
    @Column(name = "execution_id") var executionId: Long? = null,
    @Column(columnDefinition = "text") var result: String? = null,
    @Column(columnDefinition = "text") var progress: String? = null,
    // What the search read and the images it found, stored as text.
    @Column(name = "found_sources", columnDefinition = "text") var foundSources: String? = null,
    @Column(name = "found_images", columnDefinition = "text") var foundImages: String? = null,
    // The workspace document the report was saved as.
    @Column(name = "artifact_id") var artifactId: Long? = null,
    @Column(columnDefinition = "text") var error: String? = null,
    @Column(name = "started_by", nullable = false, length = 255) val startedBy: String,
    @Column(name = "started_at", nullable = false) val startedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "finished_at") var finishedAt: OffsetDateTime? = null,
    // The runs this one replaced, stored as text.
    @Column(name = "earlier_runs", columnDefinition = "text") var earlierRuns: String? = null,
)

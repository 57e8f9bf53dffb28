package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.security.Role
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.JoinTable
import jakarta.persistence.ManyToMany
import jakarta.persistence.Table
import java.time.OffsetDateTime
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode

/**
 * A workspace: the room agents, chats and everything made with them live in. People reach it
 * through its [roles] (members) and [adminRoles] (workspace admins); the rest are its settings,
 * each null while it is at the installation's default.
 */
@Entity
@Table(name = "workspace")
class Workspace(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(nullable = false, unique = true, length = 200)
    var name: String,
    @Column(length = 2000)
    var description: String? = null,
    /** Only installation administrators may open it; see AdminWorkspace for what it may read. */
    @Column(name = "admin_workspace", nullable = false)
    var adminWorkspace: Boolean = false,
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "workspace_role", joinColumns = [JoinColumn(name = "workspace_id")], inverseJoinColumns = [JoinColumn(name = "role_id")])
    var roles: MutableSet<Role> = mutableSetOf(),
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "workspace_admin_role", joinColumns = [JoinColumn(name = "workspace_id")], inverseJoinColumns = [JoinColumn(name = "role_id")])
    var adminRoles: MutableSet<Role> = mutableSetOf(),
    /** What starts a chat message that is a command; null for the installation's marker. */
    @Column(name = "command_marker", length = 3)
    var commandMarker: String? = null,
    @Column(name = "transcription_model_id")
    var transcriptionModelId: Long? = null,
    @Column(name = "speech_model_id")
    var speechModelId: Long? = null,
    @Column(name = "voice_pause_ends_turn_ms")
    var voicePauseEndsTurnMs: Int? = null,
    @Column(name = "voice_speech_over_room_percent")
    var voiceSpeechOverRoomPercent: Int? = null,
    @Column(name = "voice_unattended_microphone_ms")
    var voiceUnattendedMicrophoneMs: Int? = null,
    @Column(name = "voice_barge_in_ms")
    var voiceBargeInMs: Int? = null,
    @Column(name = "voice_barge_in_thinking")
    var voiceBargeInWhileThinking: Boolean? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "voice_speech_chunking", length = 16)
    var voiceSpeechChunking: SpeechChunking? = null,
    @Column(name = "completion_model_id")
    var completionModelId: Long? = null,
    /** Without a model of its own, completions use the installation's. */
    @Column(name = "completion_model_default", nullable = false)
    var completionModelDefault: Boolean = true,
    @Column(name = "quick_chat_model_id")
    var quickChatModelId: Long? = null,
    /** Without a pinned model, quick chat may take any enabled chat model. */
    @Column(name = "quick_chat_model_any", nullable = false)
    var quickChatModelAny: Boolean = true,
    @Column(name = "quick_chat_may_write", nullable = false)
    var quickChatMayWrite: Boolean = false,
    @Column(name = "diagram_jira_connection_id")
    var diagramJiraConnectionId: Long? = null,
    @Column(name = "diagram_fetch_minutes")
    var diagramFetchMinutes: Int? = null,
    /** Research settings of its own; null takes the tuned ones. */
    @Column(name = "research_follow_ups")
    var researchFollowUps: Int? = null,
    @Column(name = "research_review_rounds")
    var researchReviewRounds: Int? = null,
    /** Above how many tokens its chats are compacted, and how long the summary may be; null for the defaults. */
    @Column(name = "compaction_threshold_tokens")
    var compactionThresholdTokens: Int? = null,
    @Column(name = "compaction_summary_tokens")
    var compactionSummaryTokens: Int? = null,
    /** How long its scripts may run, in seconds, where a function sets no limit of its own. */
    @Column(name = "script_timeout_seconds")
    var scriptTimeoutSeconds: Int? = null,
    /** How many turns its tasks may take; null for the configured number. */
    @Column(name = "task_turns")
    var taskTurns: Int? = null,
    @Column(name = "document_page_size", length = 16)
    var documentPageSize: String? = null,
    /** The model a document's translation tries first, before the one asked. */
    @Column(name = "companion_model_id")
    var companionModelId: Long? = null,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false, length = 120)
    val createdBy: String = "system",
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)

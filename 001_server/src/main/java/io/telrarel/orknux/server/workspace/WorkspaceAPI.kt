/*
 * Serves the workspace queries and mutations over GraphQL. Every entry point first asks
 * WorkspaceAccess about the caller, then reads or changes Workspace entities through the
 * repository and answers with a WorkspaceView built by view. updateWorkspace checks each optional
 * input field in turn and collects a readable phrase per real change. Only when at least one
 * phrase exists does it stamp the modification time and actor, save, and write a single audit
 * entry that joins them. Settings a workspace leaves null are filled in only when viewed, from
 * injected properties or shared constants.
 */
package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.server.attachment.DEFAULT_COMPACTION_SUMMARY_TOKENS
import io.telrarel.orknux.server.attachment.DEFAULT_COMPACT_AFTER_TOKENS
import io.telrarel.orknux.server.research.ResearchFollowUpsOutOfRangeException
import io.telrarel.orknux.server.research.ResearchReviewRoundsOutOfRangeException
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.security.Role
import io.telrarel.orknux.server.security.RoleNotFoundException
import io.telrarel.orknux.server.security.RoleRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.user.RoleNameOrder
import io.telrarel.orknux.server.user.RoleRef
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/** Bounds on how many turns a task may take. */
const val MIN_TASK_TURNS = 1
/**
 * Checked in updateWorkspace as an inclusive range: 200 is accepted, 201 refused. A workspace
 * without its own value shows taskTurnsDefault.
 */
const val MAX_TASK_TURNS = 200

/** Bounds on a script's timeout, in seconds. */
const val MIN_SCRIPT_TIMEOUT_SECONDS = 1
/**
 * Inclusive range: 600 is accepted and 0 is refused. A workspace without its own value shows
 * ScriptTimeouts.DEFAULT_SECONDS.
 */
const val MAX_SCRIPT_TIMEOUT_SECONDS = 600

/**
 * Workspaces: listing the ones the caller sees, reading one, and making, changing and removing
 * them. Making and removing one, and choosing who it opens to, is for administrators; its admins
 * change the rest. Every change goes into the audit trail.
 */
@Controller
class WorkspaceAPI(
    private val workspaces: WorkspaceRepository,
    private val roles: RoleRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val models: io.telrarel.orknux.connector.model.ModelService,
    @Value("\${orknux.chat.command-marker:!}") private val commandMarkerDefault: String,
    @Value("\${orknux.task.max-turns:40}") private val taskTurnsDefault: Int,
) {

    /**
     * Loads every workspace, keeps those the caller can see and orders them by name before paging.
     * The total in the page is the count of visible workspaces, not of all of them.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun workspaces(@Argument page: Int?, @Argument size: Int?): WorkspacePage {
        access.requireSignedIn()
        // Ordering comes from the in-memory sort below, so the request only carries page number
        // and size.
        val request = pageRequest(page, size, Sort.unsorted())
        // Lowercasing makes the order case-insensitive, so "alpha" comes before "Beta".
        val seen = workspaces.findAll().filter(access::canSee).sortedBy { it.name.lowercase() }
        return WorkspacePage(seen.page(request).map(::view), seen.size, request.pageNumber, request.pageSize)
    }

    /**
     * Only the workspace that requireVisible hands back is turned into a view.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun workspace(@Argument id: Long): WorkspaceView = view(access.requireVisible(id))

    /**
     * The admin check has to come first because create does not check the caller.
     */
    @MutationMapping
    @Transactional
    fun createWorkspace(@Argument input: CreateWorkspaceInput): WorkspaceView {
        access.requireAdmin()
        return view(create(input.name, input.description))
    }

    /** Makes a workspace open to nobody but administrators yet; callers check who may. */
    @Transactional
    fun create(name: String, description: String?): Workspace {
        // With no id to exclude, any workspace already holding this name in any letter case
        // clashes.
        val named = nameOf(name, null)
        // The same actor is written as creator and as last modifier.
        val by = actor()
        val made = workspaces.save(
            Workspace(name = named, description = description?.trim()?.ifEmpty { null }, createdBy = by, lastModifiedBy = by),
        )
        // Uses the id that save assigned.
        audit.record(made.id, WorkspaceAuditCategory.WORKSPACE, "Workspace $named created")
        return made
    }

    /**
     * Anyone who administers the workspace may call this, but changing who it opens to also needs
     * an administrator. A null input field leaves that setting alone, except for the name, which
     * is always checked, and the voice block described below.
     */
    @MutationMapping
    @Transactional
    fun updateWorkspace(@Argument id: Long, @Argument input: UpdateWorkspaceInput): WorkspaceView {
        val workspace = access.requireAdministers(id)
        val changes = mutableListOf<String>()
        // Passing the workspace's own id lets it keep its name or change only its case, e.g. "Ops"
        // to "OPS", which is recorded as a rename.
        val named = nameOf(input.name, id)
        if (named != workspace.name) changes += "renamed from ${workspace.name} to $named"
        // A blank or all-whitespace description clears it to null.
        val described = input.description?.trim()?.ifEmpty { null }
        if (described != workspace.description) changes += "description changed"
        workspace.name = named
        workspace.description = described
        // Who a workspace opens to is the administrators' to say.
        val members = input.roleIds?.let(::rolesOf)
        val admins = input.adminRoleIds?.let(::rolesOf)
        // The administrator check fires only when a given list differs from what the workspace
        // holds, so sending the current roles back needs no administrator. rolesOf has already
        // dropped duplicate ids.
        if ((members != null && members != workspace.roles) || (admins != null && admins != workspace.adminRoles)) {
            access.requireAdmin()
            members?.let { workspace.roles = it.toMutableSet() }
            admins?.let { workspace.adminRoles = it.toMutableSet() }
            // Administering roles must be a subset of member roles, checked after both sets are
            // applied. For example, members {A} with admins {A, B} is refused, naming B. The throw
            // is a runtime exception, so the transaction rolls the assignments back.
            val unassigned = workspace.adminRoles.filter { it !in workspace.roles }.map { it.name }.sorted()
            if (unassigned.isNotEmpty()) throw WorkspaceAdminRoleNotAssignedException(unassigned)
            WorkspaceGuards.requireAdminRolesOnly(workspace)
            // A single phrase covers both lists whenever either one changed.
            changes += "opens to ${names(workspace.roles)}, administered by ${names(workspace.adminRoles)}"
        }
        // voiceModel rejects a model from another workspace before its kind is checked. An
        // unchanged id skips both checks.
        input.transcriptionModelId?.takeIf { it != workspace.transcriptionModelId }?.let { modelId ->
            val model = voiceModel(modelId, id)
            if (model.kind != io.telrarel.orknux.connector.model.ModelKind.TRANSCRIPTION) throw ModelNotTranscriptionException(model.name)
            workspace.transcriptionModelId = modelId
            changes += "transcription model ${model.name}"
        }
        input.speechModelId?.takeIf { it != workspace.speechModelId }?.let { modelId ->
            val model = voiceModel(modelId, id)
            if (model.kind != io.telrarel.orknux.connector.model.ModelKind.SPEECH) throw ModelNotSpeechException(model.name)
            workspace.speechModelId = modelId
            changes += "speech model ${model.name}"
        }
        // An empty string clears the marker back to the installation's default.
        input.commandMarker?.let { asked ->
            val marker = asked.ifEmpty { null }
            // At most three characters, with no letters, digits or whitespace. "!!" passes; "/a"
            // and "   " are refused.
            if (marker != null && (marker.length > 3 || marker.any { it.isLetterOrDigit() || it.isWhitespace() })) {
                throw CommandMarkerInvalidException(asked)
            }
            if (marker != workspace.commandMarker) {
                workspace.commandMarker = marker
                changes += "command marker ${marker ?: "the installation's"}"
            }
        }
        // Unlike the other sections, all six voice fields are overwritten from the input, so a
        // field left null returns to its default. A change phrase is added even when nothing
        // differs. Speech chunking is not range-checked here.
        input.voiceTurnTaking?.let { voice ->
            VoiceTurnTaking.refusalFor(voice.pauseEndsTurnMs, voice.speechOverRoomPercent, voice.unattendedMicrophoneMs, voice.bargeInMs)
                ?.let { throw VoiceTurnTakingRefusedException(it) }
            workspace.voicePauseEndsTurnMs = voice.pauseEndsTurnMs
            workspace.voiceSpeechOverRoomPercent = voice.speechOverRoomPercent
            workspace.voiceUnattendedMicrophoneMs = voice.unattendedMicrophoneMs
            workspace.voiceBargeInMs = voice.bargeInMs
            workspace.voiceBargeInWhileThinking = voice.bargeInWhileThinking
            workspace.voiceSpeechChunking = voice.speechChunking
            // The text comes from VoiceTurnTaking.audit, and a chunking suffix is added only when
            // chunking is set.
            changes += VoiceTurnTaking.audit(voice.pauseEndsTurnMs, voice.speechOverRoomPercent, voice.unattendedMicrophoneMs,
                voice.bargeInMs, voice.bargeInWhileThinking) + (voice.speechChunking?.let { ", speech read out by $it" } ?: "")
        }
        // Tunable decides the accepted range; the refusal carries its lowest accepted value.
        input.researchReviewRounds?.takeIf { it != workspace.researchReviewRounds }?.let {
            if (!Tunable.RESEARCH_REVIEW_ROUNDS.accepts(it)) throw ResearchReviewRoundsOutOfRangeException(it, Tunable.RESEARCH_REVIEW_ROUNDS.least)
            workspace.researchReviewRounds = it
            changes += "research reviewed $it times"
        }
        input.researchFollowUps?.takeIf { it != workspace.researchFollowUps }?.let {
            if (!Tunable.RESEARCH_FOLLOW_UPS.accepts(it)) throw ResearchFollowUpsOutOfRangeException(it, Tunable.RESEARCH_FOLLOW_UPS.least)
            workspace.researchFollowUps = it
            changes += "research suggests $it follow-up questions"
        }
        // The same ownership check as the voice models applies here, and the model must be a chat
        // model.
        input.quickChatModelId?.takeIf { it != workspace.quickChatModelId }?.let { modelId ->
            val model = voiceModel(modelId, id)
            if (model.kind != io.telrarel.orknux.connector.model.ModelKind.CHAT) throw ModelNotChatException(model.name)
            workspace.quickChatModelId = modelId
            changes += "quick chat model ${model.name}"
        }
        input.quickChatMayWrite?.takeIf { it != workspace.quickChatMayWrite }?.let {
            workspace.quickChatMayWrite = it
            changes += if (it) "quick chat may write" else "quick chat may not write"
        }
        // The pair is checked as it would stand after the change: the input value, else the stored
        // one, else the default. With an input threshold of 8000 and a stored summary of 8000 the
        // call is refused, because the summary must be strictly below the threshold.
        if (input.compactionThresholdTokens != null || input.compactionSummaryTokens != null) {
            val threshold = input.compactionThresholdTokens ?: workspace.compactionThresholdTokens ?: DEFAULT_COMPACT_AFTER_TOKENS
            val summary = input.compactionSummaryTokens ?: workspace.compactionSummaryTokens ?: DEFAULT_COMPACTION_SUMMARY_TOKENS
            if (threshold <= 0) throw CompactionThresholdInvalidException()
            if (summary <= 0) throw CompactionSummaryInvalidException()
            if (summary >= threshold) throw CompactionSummaryTooLongException()
            // Only values that were actually sent are stored; a default used to fill the check is
            // never written.
            if (input.compactionThresholdTokens != null && threshold != workspace.compactionThresholdTokens) {
                workspace.compactionThresholdTokens = threshold
                changes += "chats compacted above $threshold tokens"
            }
            if (input.compactionSummaryTokens != null && summary != workspace.compactionSummaryTokens) {
                workspace.compactionSummaryTokens = summary
                changes += "compaction summaries up to $summary tokens"
            }
        }
        input.scriptTimeoutSeconds?.takeIf { it != workspace.scriptTimeoutSeconds }?.let {
            if (it !in MIN_SCRIPT_TIMEOUT_SECONDS..MAX_SCRIPT_TIMEOUT_SECONDS) throw ScriptTimeoutOutOfRangeException(it)
            workspace.scriptTimeoutSeconds = it
            changes += "scripts run up to $it seconds"
        }
        input.taskTurns?.takeIf { it != workspace.taskTurns }?.let {
            if (it !in MIN_TASK_TURNS..MAX_TASK_TURNS) throw TaskTurnsOutOfRangeException(it)
            workspace.taskTurns = it
            changes += "tasks take up to $it turns"
        }
        // With no phrase there is no save, no audit entry and no new modification stamp.
        if (changes.isEmpty()) return view(workspace)
        workspace.lastModifiedAt = OffsetDateTime.now()
        workspace.lastModifiedBy = actor()
        workspaces.save(workspace)
        // The message uses the new name and joins the phrases with "; ".
        audit.record(id, WorkspaceAuditCategory.WORKSPACE, "Workspace $named: ${changes.joinToString("; ")}")
        return view(workspace)
    }

    /** The model [modelId] of the workspace [workspaceId]'s own providers; else not found. */
    private fun voiceModel(modelId: Long, workspaceId: Long) =
        models.model(modelId)?.takeIf { it.workspaceId == workspaceId } ?: throw ModelNotFoundForWorkspaceException(modelId)

    /**
     * Only administrators may delete. An unknown id throws WorkspaceNotFoundException, and the
     * name is read before the delete so the audit entry can use it.
     */
    @MutationMapping
    @Transactional
    fun deleteWorkspace(@Argument id: Long): Boolean {
        access.requireAdmin()
        val workspace = workspaces.findByIdOrNull(id) ?: throw WorkspaceNotFoundException(id)
        workspaces.delete(workspace)
        // Recorded under the id of the workspace that was just removed.
        audit.record(id, WorkspaceAuditCategory.WORKSPACE, "Workspace ${workspace.name} deleted")
        return true
    }

    /** [name] trimmed, refused when blank or held by another workspace than [id]. */
    private fun nameOf(name: String, id: Long?): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw WorkspaceNameInvalidException()
        // The lookup ignores case, and a match is tolerated only when it is the workspace with the
        // given id.
        workspaces.findByNameIgnoreCase(trimmed)?.takeIf { it.id != id }?.let { throw WorkspaceNameTakenException(trimmed) }
        return trimmed
    }

    /**
     * Fails the whole request on the first unknown id. An empty list gives an empty set, which
     * reads as "nobody".
     */
    private fun rolesOf(ids: List<Long>): Set<Role> =
        ids.distinct().map { roles.findByIdOrNull(it) ?: throw RoleNotFoundException(it) }.toSet()

    /**
     * Sorted, so the audit text does not depend on set order.
     */
    private fun names(held: Set<Role>): String = held.map { it.name }.sorted().joinToString(", ").ifEmpty { "nobody" }

    /**
     * Falls back from the authenticated name to ActingIn.actor() and then to "system".
     */
    private fun actor(): String =
        SecurityContextHolder.getContext().authentication?.name ?: ActingIn.actor() ?: "system"

    /**
     * Ids must be non-null, so only saved workspaces can be shown. Null settings are shown with
     * their effective defaults, while commandMarker stays null and commandMarkerDefault is sent
     * beside it.
     */
    private fun view(workspace: Workspace) = WorkspaceView(
        id = requireNotNull(workspace.id),
        name = workspace.name,
        description = workspace.description,
        adminWorkspace = workspace.adminWorkspace,
        roles = workspace.roles.map { RoleRef(requireNotNull(it.id), it.name) }.sortedWith(RoleNameOrder()),
        adminRoles = workspace.adminRoles.map { RoleRef(requireNotNull(it.id), it.name) }.sortedWith(RoleNameOrder()),
        commandMarker = workspace.commandMarker,
        commandMarkerDefault = commandMarkerDefault,
        transcriptionModelId = workspace.transcriptionModelId,
        speechModelId = workspace.speechModelId,
        voicePauseEndsTurnMs = workspace.voicePauseEndsTurnMs,
        voiceSpeechOverRoomPercent = workspace.voiceSpeechOverRoomPercent,
        voiceUnattendedMicrophoneMs = workspace.voiceUnattendedMicrophoneMs,
        voiceBargeInMs = workspace.voiceBargeInMs,
        voiceBargeInWhileThinking = workspace.voiceBargeInWhileThinking,
        voiceSpeechChunking = workspace.voiceSpeechChunking,
        researchReviewRounds = workspace.researchReviewRounds,
        researchFollowUps = workspace.researchFollowUps,
        quickChatModelId = workspace.quickChatModelId,
        quickChatMayWrite = workspace.quickChatMayWrite,
        compactionThresholdTokens = workspace.compactionThresholdTokens ?: DEFAULT_COMPACT_AFTER_TOKENS,
        compactionSummaryTokens = workspace.compactionSummaryTokens ?: DEFAULT_COMPACTION_SUMMARY_TOKENS,
        scriptTimeoutSeconds = workspace.scriptTimeoutSeconds ?: ScriptTimeouts.DEFAULT_SECONDS,
        taskTurns = workspace.taskTurns ?: taskTurnsDefault,
        createdAt = workspace.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedAt = workspace.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = workspace.lastModifiedBy,
    )
}

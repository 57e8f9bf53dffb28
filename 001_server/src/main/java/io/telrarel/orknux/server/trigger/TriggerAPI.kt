package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.action.FunctionNotFoundException
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.obj.ObjectNotFoundException
import io.telrarel.orknux.server.obj.WorkflowObjectRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.ConditionNotInCatalogueException
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workflow.WorkflowNotAssignedException
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * A workspace's triggers over GraphQL: whoever sees the workspace lists them; whoever administers
 * it creates, changes, fires and deletes them. Each kind is checked for what it needs: a schedule
 * its cron, a webhook its path and the object its requests must match, a connection trigger the
 * connections it watches.
 */
@Controller
class TriggerAPI(
    private val triggers: WorkflowTriggerRepository,
    private val assignments: WorkspaceWorkflowRepository,
    private val conditions: WorkflowConditionRepository,
    private val objects: WorkflowObjectRepository,
    private val nodes: WorkflowNodeRepository,
    private val functions: WorkflowFunctionRepository,
    private val firing: TriggerFiring,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
) {
    /** A page of the workspace's triggers, narrowed by the filters given. */
    @QueryMapping
    fun workspaceTriggers(
        @Argument workspaceId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument type: TriggerType?,
        @Argument search: String?,
        @Argument workflowId: Long?,
        @Argument enabled: Boolean?,
    ): TriggerPage {
        access.requireVisible(workspaceId)
        // The whole workspace list is loaded, then sorted before filtering and paging, so pages
        // keep the same case-blind name order whatever the filters.
        val asked = triggers.findByWorkspaceId(workspaceId).sortedBy { it.name.lowercase() }
            .filter { type == null || it.type == type }
            .filter { search.isNullOrBlank() || it.name.contains(search.trim(), ignoreCase = true) }
            .filter { workflowId == null || it.workflowId == workflowId }
            .filter { enabled == null || it.enabled == enabled }
        // A size below 1 becomes 1 and a negative page becomes 0.
        val pageSize = (size ?: DEFAULT_PAGE).coerceAtLeast(1)
        val at = (page ?: 0).coerceAtLeast(0)
        // The page count rounds up: 101 triggers at 50 a page give 3 pages, and none give 0. A
        // page past the end comes back empty with the true totals.
        return TriggerPage(asked.drop(at * pageSize).take(pageSize).map(::view), at, pageSize, asked.size, (asked.size + pageSize - 1) / pageSize)
    }

    @MutationMapping
    @Transactional
    fun createTrigger(@Argument input: CreateTriggerInput): TriggerView {
        access.requireAdministers(input.workspaceId)
        // The path loses its outer slashes here, so "/orders/new/" is stored as "orders/new", the
        // form WebhookAPI looks up. A blank timezone is stored as null, so the working zone
        // applies.
        val trigger = WorkflowTrigger(
            workspaceId = input.workspaceId, workflowId = input.workflowId, name = input.name.trim(), type = input.type,
            connectionId = input.connectionId, action = input.action, watchedConnectionIds = input.watchedConnectionIds.orEmpty().toMutableSet(),
            cron = input.cron?.trim(), timezone = input.timezone?.trim()?.ifEmpty { null }, payload = input.payload, conditionId = input.conditionId,
            icon = input.icon, webhookPath = input.webhookPath?.trim()?.trim('/'), objectId = input.objectId, authType = input.authType,
            authFunctionId = input.authFunctionId, enabled = input.enabled,
        )
        // Checking comes before saving, and for a schedule it also sets where counting starts, so
        // a new schedule fires only for times after now.
        check(trigger)
        val saved = triggers.save(trigger)
        audit.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Trigger ${saved.name} created")
        return view(saved)
    }

    /** Changes what is given; what is left out stays as it is. */
    @MutationMapping
    @Transactional
    fun updateTrigger(@Argument id: Long, @Argument input: UpdateTriggerInput): TriggerView {
        val trigger = held(id)
        access.requireAdministers(trigger.workspaceId)
        // The name is always replaced, unlike the optional fields below.
        trigger.name = input.name.trim()
        input.type?.let { trigger.type = it }
        input.connectionId?.let { trigger.connectionId = it }
        input.action?.let { trigger.action = it }
        input.watchedConnectionIds?.let { trigger.watchedConnectionIds = it.toMutableSet() }
        // A new cron counts from now, so times missed earlier are not fired under the new
        // schedule.
        input.cron?.let { trigger.cron = it.trim(); trigger.scheduledUpTo = OffsetDateTime.now() }
        // A blank timezone clears it back to the working zone; a missing one leaves it.
        input.timezone?.let { trigger.timezone = it.trim().ifEmpty { null } }
        input.payload?.let { trigger.payload = it }
        input.conditionId?.let { trigger.conditionId = it }
        input.icon?.let { trigger.icon = it }
        input.webhookPath?.let { trigger.webhookPath = it.trim().trim('/') }
        input.objectId?.let { trigger.objectId = it }
        input.authType?.let { trigger.authType = it }
        input.authFunctionId?.let { trigger.authFunctionId = it }
        input.enabled?.let { trigger.enabled = it }
        // A null leaves a field as it is, so apart from timezone these fields cannot be cleared
        // here.
        check(trigger)
        audit.record(trigger.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Trigger ${trigger.name} changed")
        return view(triggers.save(trigger))
    }

    /** Fires the trigger now, with [payload] or else its own. */
    @MutationMapping
    fun fireTrigger(@Argument id: Long, @Argument payload: String?): TriggerView {
        val trigger = held(id)
        access.requireAdministers(trigger.workspaceId)
        // Not transactional: fire saves the trigger itself, and the trigger is read again so the
        // view shows that latest firing.
        firing.fire(trigger, payload ?: trigger.payload, ExecutionTrigger.MANUAL)
        return view(held(id))
    }

    @MutationMapping
    @Transactional
    fun deleteTrigger(@Argument id: Long): Boolean {
        val trigger = held(id)
        access.requireAdministers(trigger.workspaceId)
        // A trigger still named by a workflow node is refused before anything is binned.
        if (nodes.existsByTriggerId(id)) throw TriggerInUseException(trigger.name)
        // The snapshot goes to the recycle bin before the row is deleted, so recreate can rebuild
        // it.
        recycleBin.bin(trigger, mapper.readValue<Map<String, Any?>>(ComponentSnapshot.of(trigger, mapper)))
        triggers.delete(trigger)
        audit.record(trigger.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Trigger ${trigger.name} deleted")
        return true
    }

    /** Makes a trigger from the recycle bin again, held to the same checks as a new one. */
    @Transactional
    fun recreate(workspaceId: Long, held: JsonNode): TriggerView {
        val trigger = WorkflowTrigger(workspaceId = workspaceId, name = held.path("name").asString(), type = TriggerType.entries.first())
        ComponentSnapshot.restore(trigger, held.toString(), mapper)
        check(trigger)
        return view(triggers.save(trigger))
    }

    private fun check(trigger: WorkflowTrigger) {
        // Names are measured after trimming: 1 to 120 characters, matching the refusal's message.
        if (trigger.name.isEmpty() || trigger.name.length > NAME_MOST) throw TriggerNameInvalidException(trigger.name)
        // The trigger itself is skipped, so an update that keeps its name passes.
        triggers.findByWorkspaceIdAndName(trigger.workspaceId, trigger.name)?.takeIf { it.id != trigger.id }?.let { throw TriggerNameTakenException(trigger.name) }
        // The workflow must be assigned to this workspace and the condition must be the
        // workspace's own; being found elsewhere is not enough.
        trigger.workflowId?.let { if (!assignments.existsByWorkspaceIdAndWorkflowId(trigger.workspaceId, it)) throw WorkflowNotAssignedException(trigger.workspaceId, it) }
        trigger.conditionId?.let { id ->
            conditions.findByIdOrNull(id)?.takeIf { it.workspaceId == trigger.workspaceId } ?: throw ConditionNotInCatalogueException(id)
        }
        when (trigger.type) {
            TriggerType.SCHEDULED -> {
                val cron = trigger.cron?.takeIf { it.isNotEmpty() } ?: throw TriggerScheduleRequiredException()
                // expressionOf takes only five fields, so a six-field cron with seconds is
                // refused.
                if (TriggerSchedule.expressionOf(cron) == null) throw TriggerScheduleInvalidException(cron)
                // A bad zone is reported along with the cron, so the message shows both.
                trigger.timezone?.let { zone -> runCatching { ZoneId.of(zone) }.getOrNull() ?: throw TriggerScheduleInvalidException("$cron ($zone)") }
                // Set only when empty, so a trigger switched to SCHEDULED from another type starts
                // counting at the moment it is checked.
                if (trigger.scheduledUpTo == null) trigger.scheduledUpTo = OffsetDateTime.now()
            }
            TriggerType.WEBHOOK -> {
                val path = trigger.webhookPath?.takeIf { it.isNotEmpty() } ?: throw TriggerWebhookPathRequiredException()
                // Segments of letters, digits, `_` and `-` joined by single slashes: "orders/new"
                // passes, while "orders//new" and "a.b" do not.
                if (!PATH.matches(path)) throw TriggerWebhookPathInvalidException(path)
                // Paths are unique across all workspaces, because a webhook is looked up by path
                // alone.
                triggers.findByWebhookPath(path)?.takeIf { it.id != trigger.id }?.let { throw TriggerWebhookPathTakenException(path) }
                val objectId = trigger.objectId ?: throw TriggerWebhookShapeRequiredException()
                objects.findByIdOrNull(objectId)?.takeIf { it.workspaceId == trigger.workspaceId } ?: throw ObjectNotFoundException(objectId)
                if (trigger.authType == WebhookAuthType.FUNCTION) {
                    val functionId = trigger.authFunctionId ?: throw TriggerWebhookAuthFunctionRequiredException()
                    val function = functions.findByIdOrNull(functionId) ?: throw FunctionNotFoundException(functionId)
                    // Only a BOOLEAN function is allowed, since WebhookAPI accepts a request only
                    // on a literal true.
                    if (function.returnType != ValueType.BOOLEAN) throw TriggerWebhookAuthFunctionNotBooleanException(function.name)
                }
            }
            // Incoming-connection triggers need at least one connection to watch.
            TriggerType.INCOMING_CONNECTION -> if (trigger.watchedConnectionIds.isEmpty()) throw TriggerConnectionRequiredException()
        }
    }

    private fun held(id: Long) = triggers.findByIdOrNull(id) ?: throw TriggerNotFoundException(id)

    private fun view(trigger: WorkflowTrigger): TriggerView = TriggerView(
        id = requireNotNull(trigger.id),
        workspaceId = trigger.workspaceId,
        workflowId = trigger.workflowId,
        name = trigger.name,
        type = trigger.type,
        connectionId = trigger.connectionId,
        action = trigger.action,
        watchedConnectionIds = trigger.watchedConnectionIds.sorted(),
        cron = trigger.cron,
        timezone = trigger.timezone,
        payload = trigger.payload,
        conditionId = trigger.conditionId,
        lastFiring = trigger.lastFiredAt?.let { at ->
            trigger.lastOutcome?.let { TriggerFiringView(at.toString(), it, trigger.lastExecutionId, trigger.lastMessage) }
        },
        conditionName = trigger.conditionId?.let { conditions.findByIdOrNull(it)?.name },
        enabled = trigger.enabled,
        icon = trigger.icon,
        webhookPath = trigger.webhookPath,
        objectId = trigger.objectId,
        objectName = trigger.objectId?.let { objects.findByIdOrNull(it)?.name },
        authType = trigger.authType,
        authFunctionId = trigger.authFunctionId,
        authFunctionName = trigger.authFunctionId?.let { functions.findByIdOrNull(it)?.name },
        source = when (trigger.type) {
            TriggerType.SCHEDULED -> TriggerSource.CRON
            TriggerType.WEBHOOK -> TriggerSource.WEBHOOK
            // The lowest watched id is used, so the value does not depend on set order; it is -1
            // when nothing is watched.
            TriggerType.INCOMING_CONNECTION -> TriggerSource.CONNECTION + (trigger.watchedConnectionIds.minOrNull() ?: -1)
        },
        event = when (trigger.type) {
            TriggerType.SCHEDULED -> "on ${trigger.cron}" + (trigger.timezone?.let { " ($it)" } ?: "")
            TriggerType.WEBHOOK -> "POST /api/webhooks/${trigger.webhookPath}"
            TriggerType.INCOMING_CONNECTION -> "a message on a watched connection"
        },
    )

    private companion object {
        const val NAME_MOST = 120
        const val DEFAULT_PAGE = 50
        val PATH = Regex("[A-Za-z0-9_-]+(/[A-Za-z0-9_-]+)*")
    }
}

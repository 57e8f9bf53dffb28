package io.telrarel.orknux.server.action

import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.workflow.Placeholders
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/** The subtype's enum name as capitalised words, with "HTTP" kept in capitals. */
fun label(subtype: ActionSubtype): String =
    subtype.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }.replace("Http", "HTTP")

/**
 * A workspace's actions over GraphQL: the steps a workflow's ACTION nodes run. Each is checked for
 * what its subtype runs on: a function of the workspace, a URL, a connection and its action, or a
 * condition to wait for.
 */
@Controller
class ActionAPI(
    private val actions: WorkflowActionRepository,
    private val functions: WorkflowFunctionRepository,
    private val variables: WorkspaceVariableRepository,
    private val connections: WorkspaceConnectionService,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
    private val conditions: WorkflowConditionRepository,
    private val nodes: WorkflowNodeRepository,
    private val recycleBin: RecycleBin,
) {

    /** A page of the workspace's actions, narrowed by a [search] in the name, a [type] and a [subtype]. */
    @QueryMapping
    fun workspaceActions(
        @Argument workspaceId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument search: String?,
        @Argument type: ActionType?,
        @Argument subtype: ActionSubtype?,
    ): ActionPage {
        access.requireVisible(workspaceId)
        val asked = PageRequest.of(page ?: 0, (size ?: PAGE).coerceIn(1, PAGE_MOST), Sort.by("name"))
        if (search.isNullOrBlank() && type == null && subtype == null) return ActionPage(actions.findByWorkspaceId(workspaceId, asked), ::view)
        val kept = actions.findByWorkspaceId(workspaceId).sortedBy { it.name }.filter {
            (search.isNullOrBlank() || it.name.contains(search.trim(), ignoreCase = true)) &&
                (type == null || it.type == type) && (subtype == null || it.subtype == subtype)
        }
        val from = (asked.offset.toInt()).coerceAtMost(kept.size)
        return ActionPage(PageImpl(kept.subList(from, (from + asked.pageSize).coerceAtMost(kept.size)), asked, kept.size.toLong()), ::view)
    }

    @QueryMapping
    fun action(@Argument id: Long): ActionView {
        val action = actions.findByIdOrNull(id) ?: throw ActionNotFoundException(id)
        access.requireVisible(action.workspaceId)
        return view(action)
    }

    @MutationMapping
    @Transactional
    fun createAction(@Argument input: CreateActionInput): ActionView {
        access.requireAdministers(input.workspaceId)
        val name = input.name.trim()
        if (name.isEmpty() || name.length > NAME_MOST) throw ActionNameInvalidException(input.name)
        if (actions.findByWorkspaceIdAndName(input.workspaceId, name) != null) throw ActionNameTakenException(name)
        val type = input.type ?: input.subtype.type
        if (input.subtype.type != type) throw ActionSubtypeMismatchException(type, input.subtype)
        val action = WorkflowAction(
            workspaceId = input.workspaceId,
            name = name,
            type = type,
            subtype = input.subtype,
            description = input.description,
            lastModifiedBy = SecurityContextHolder.getContext().authentication?.name ?: "system",
        )
        when (input.subtype) {
            ActionSubtype.FUNCTION -> {
                val function = input.functionId?.let { functions.findByIdOrNull(it) }
                    ?.takeIf { it.workspaceId == input.workspaceId || it.scope != FunctionScope.WORKSPACE }
                    ?: throw input.functionId?.let { FunctionNotFoundException(it) } ?: ActionSettingMissingException(input.subtype, "a function")
                action.functionId = function.id
                action.mappings = input.mappings.orEmpty().map { ArgumentMapping(it.argument, it.expression) }.toMutableList()
            }
            ActionSubtype.HTTP_REQUEST -> {
                action.url = input.url?.trim()?.takeIf { it.isNotEmpty() } ?: throw ActionSettingMissingException(input.subtype, "a URL")
                action.method = (input.method ?: "GET").trim().uppercase()
                action.body = input.body
                action.headers = mapper.writeValueAsString(headersOf(input.workspaceId, input.headers.orEmpty()))
            }
            ActionSubtype.CONNECTION -> {
                val connection = input.connectionId?.let { connections.workspaceConnection(it) }?.takeIf { it.workspaceId == input.workspaceId }
                    ?: throw ActionSettingMissingException(input.subtype, "a connection of this workspace")
                action.connectionId = connection.id
                action.connectionAction = input.connectionAction ?: throw ActionSettingMissingException(input.subtype, "what to do with the connection")
            }
            ActionSubtype.CONDITION -> {
                val condition = input.conditionId?.let { conditions.findByIdOrNull(it) }?.takeIf { it.workspaceId == input.workspaceId }
                    ?: throw ActionSettingMissingException(input.subtype, "a condition of this workspace")
                action.conditionId = condition.id
                action.timeoutSeconds = input.timeoutSeconds ?: tuning.get(Tunable.ACTION_WAIT_SECONDS)
            }
        }
        (listOf("URL" to action.url, "body" to action.body) + input.headers.orEmpty().map { "${it.name} header" to it.value } +
            action.mappings.map { "${it.argument} mapping" to it.expression }).forEach { (setting, text) ->
            text?.let(Placeholders::malformedIn)?.takeIf { it.isNotEmpty() }?.let { throw ActionPlaceholderMalformedException(setting, it) }
        }
        return view(actions.save(action)).also {
            audit.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Action ${it.name} created")
        }
    }

    /** Refused while workflow nodes run it; otherwise it goes to the recycle bin with the names of what it points at. */
    @MutationMapping
    @Transactional
    fun deleteAction(@Argument id: Long): Boolean {
        val action = actions.findByIdOrNull(id) ?: throw ActionNotFoundException(id)
        access.requireAdministers(action.workspaceId)
        val users = nodes.findByActionId(id).map { it.name }
        if (users.isNotEmpty()) throw ActionInUseException(action.name, users.distinct())
        recycleBin.bin(
            action,
            mapOf(
                "function" to action.functionId?.let { functions.findByIdOrNull(it)?.name },
                "condition" to action.conditionId?.let { conditions.findByIdOrNull(it)?.name },
                "connection" to action.connectionId?.let { connections.workspaceConnection(it)?.name },
            ),
        )
        actions.delete(action)
        audit.record(action.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Action ${action.name} deleted")
        return true
    }

    /** Each header is a value or a variable of this workspace to read it from, never both nor neither. */
    private fun headersOf(workspaceId: Long, asked: List<ActionHeaderInput>): List<ActionHeaderRow> = asked.map {
        val name = it.name.trim()
        when {
            it.value != null && it.variableId != null -> throw ActionHeaderAmbiguousException(name)
            it.value == null && it.variableId == null -> throw ActionHeaderEmptyException(name)
            it.variableId != null && variables.findByIdOrNull(it.variableId)?.workspaceId != workspaceId ->
                throw ActionHeaderVariableElsewhereException(name)
        }
        ActionHeaderRow(name, it.value, it.variableId)
    }

    private fun view(action: WorkflowAction): ActionView {
        val function = action.functionId?.let { functions.findByIdOrNull(it) }
        val headers = action.headers?.let { mapper.readValue(it, Array<ActionHeaderRow>::class.java).toList() }.orEmpty()
        return ActionView(
            id = requireNotNull(action.id),
            workspaceId = action.workspaceId,
            name = action.name,
            description = action.description,
            type = action.type,
            subtype = action.subtype,
            label = label(action.subtype),
            functionId = action.functionId,
            functionName = function?.name,
            mappings = action.mappings.map { ArgumentMappingView(it.argument, it.expression) },
            url = action.url,
            method = action.method,
            body = action.body,
            headers = headers.map { row ->
                ActionHeaderView(row.name, row.literal, row.variableId?.toString(), row.variableId?.let { variables.findByIdOrNull(it)?.name })
            },
            connectionId = action.connectionId,
            connectionName = action.connectionId?.let { connections.workspaceConnection(it)?.name },
            connectionAction = action.connectionAction,
            conditionId = action.conditionId,
            timeoutSeconds = action.timeoutSeconds,
            pluginKey = null,
            pluginAction = null,
            inputParams = function?.params?.map { ActionParamView(it.name, it.type) }.orEmpty(),
            outputParams = function?.returnType?.takeIf { it != ValueType.NONE }?.let { listOf(ActionParamView(RESULT, it)) }.orEmpty(),
            lastModifiedAt = action.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastModifiedBy = action.lastModifiedBy,
        )
    }

    companion object {
        const val NAME_MOST = 64
        const val PAGE = 50
        const val PAGE_MOST = 500

        /** What a function action's output is read as. */
        const val RESULT = "result"
    }
}

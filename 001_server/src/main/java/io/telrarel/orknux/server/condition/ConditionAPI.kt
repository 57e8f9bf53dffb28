package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.action.FunctionNotFoundException
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

/**
 * A workspace's conditions over GraphQL: whoever sees the workspace lists them, whoever
 * administers it creates and deletes them. A condition a node still asks is not deleted.
 */
@Controller
class ConditionAPI(
    private val conditions: WorkflowConditionRepository,
    private val decide: Conditions,
    private val nodes: WorkflowNodeRepository,
    private val functions: WorkflowFunctionRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
) {
    /** A page of the workspace's conditions, of one [type], whose name holds [search], or of one workflow, when given. */
    @QueryMapping
    fun workspaceConditions(
        @Argument workspaceId: Long,
        @Argument page: Int?,
        @Argument size: Int?,
        @Argument type: ConditionType?,
        @Argument search: String?,
        @Argument workflowId: Long?,
    ): ConditionPage {
        // Visibility is checked before anything of the workspace is read.
        access.requireVisible(workspaceId)
        // All of the workspace's conditions are loaded and filtered in memory. They are sorted by
        // lower-cased name before paging, so pages keep a stable order. With a workflow given,
        // workspace-wide conditions (no workflowId) are kept alongside that workflow's own.
        val asked = conditions.findByWorkspaceId(workspaceId).sortedBy { it.name.lowercase() }
            .filter { type == null || it.type == type }
            .filter { search.isNullOrBlank() || it.name.contains(search.trim(), ignoreCase = true) }
            .filter { workflowId == null || it.workflowId == null || it.workflowId == workflowId }
        // A size of zero or less becomes 1, so the page count below never divides by zero.
        val pageSize = (size ?: DEFAULT_PAGE).coerceAtLeast(1)
        val at = (page ?: 0).coerceAtLeast(0)
        // Example: 101 matches at size 50 gives totalPages (101 + 49) / 50 = 3, and page 2 holds
        // the one left. A page past the end comes back with empty content.
        return ConditionPage(
            asked.drop(at * pageSize).take(pageSize).map(::view), at, pageSize, asked.size, (asked.size + pageSize - 1) / pageSize,
        )
    }

    @MutationMapping
    @Transactional
    fun createCondition(@Argument input: CreateConditionInput): ConditionView {
        access.requireAdministers(input.workspaceId)
        val name = input.name.trim()
        // The trimmed name is checked. At most 120 characters matches the column's length.
        if (name.isEmpty() || name.length > NAME_MOST) throw ConditionNameInvalidException(input.name)
        // A workflow condition is refused when its workflow already has the name. When that lookup
        // finds nothing, the workspace-wide lookup also runs, so a workspace-wide name refuses it
        // too. A workspace-wide condition is checked only against workspace-wide ones.
        val holder = input.workflowId?.let { conditions.findByWorkspaceIdAndWorkflowIdAndName(input.workspaceId, it, name) }
            ?: conditions.findByWorkspaceIdAndWorkflowIdIsNullAndName(input.workspaceId, name)
        if (holder != null) throw ConditionNameTakenException(name)
        val values = input.values.orEmpty()
        val members = input.members.orEmpty()
        when (input.type) {
            ConditionType.VALUE -> {
                val check = input.check ?: throw ConditionCheckMismatchException(input.type)
                // EMPTY is the only check that may have no values.
                if (check != ConditionCheck.EMPTY && values.isEmpty()) throw ConditionValuesRequiredException(check)
                // Values are tried now, so that deciding the condition later never meets an
                // unusable number or pattern.
                values.forEach { requireCheckable(check, it) }
            }
            ConditionType.FUNCTION -> {
                if (input.check != null) throw ConditionCheckMismatchException(input.type)
                val functionId = input.functionId ?: throw ConditionFunctionRequiredException()
                val function = functions.findByIdOrNull(functionId) ?: throw FunctionNotFoundException(functionId)
                // A function without a workspace may serve any workspace.
                if (function.workspaceId != null && function.workspaceId != input.workspaceId) throw ConditionFunctionElsewhereException()
                if (function.returnType != ValueType.BOOLEAN) throw ConditionFunctionNotBooleanException()
            }
            ConditionType.ALL, ConditionType.ANY -> {
                if (input.check != null) throw ConditionCheckMismatchException(input.type)
                if (members.isEmpty()) throw ConditionMembersRequiredException(input.type)
                // Every member must exist and belong to the same workspace.
                members.forEach { id -> conditions.findByIdOrNull(id)?.takeIf { it.workspaceId == input.workspaceId } ?: throw ConditionNotFoundException(id) }
                // self is null because the new condition has no id yet.
                decide.requireNoCycle(name, members, null)
            }
        }
        val saved = conditions.save(
            WorkflowCondition(
                workspaceId = input.workspaceId,
                workflowId = input.workflowId,
                name = name,
                description = input.description,
                type = input.type,
                check = input.check,
                values = values.toMutableList(),
                negate = input.negate ?: false,
                functionId = input.functionId,
                members = members.toMutableList(),
            ),
        )
        audit.record(input.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Condition $name created")
        return view(saved)
    }

    @MutationMapping
    @Transactional
    fun deleteCondition(@Argument id: Long): Boolean {
        val condition = conditions.findByIdOrNull(id) ?: throw ConditionNotFoundException(id)
        // The condition is loaded first because its workspace decides who may delete it. An
        // unknown id is refused before any access check.
        access.requireAdministers(condition.workspaceId)
        // Refused while a node asks it or another condition of the workspace lists it as a member.
        if (nodes.existsByConditionId(id) || conditions.findByWorkspaceId(condition.workspaceId).any { id in it.members }) {
            throw ConditionInUseException(condition.name)
        }
        // The snapshot is binned before the row goes, so recreate can make it again.
        recycleBin.bin(condition, mapper.readValue<Map<String, Any?>>(ComponentSnapshot.of(condition, mapper)))
        conditions.delete(condition)
        audit.record(condition.workspaceId, WorkspaceAuditCategory.WORKFLOW, "Condition ${condition.name} deleted")
        return true
    }

    /** Makes a workspace condition from the recycle bin again, under its own name when that is free. */
    @Transactional
    fun recreate(workspaceId: Long, held: JsonNode): ConditionView {
        val name = held.path("name").asString()
        // The name is checked only among workspace-wide conditions.
        if (conditions.findByWorkspaceIdAndWorkflowIdIsNullAndName(workspaceId, name) != null) throw ConditionNameTakenException(name)
        val condition = WorkflowCondition(workspaceId = workspaceId, name = name, type = ConditionType.VALUE)
        // The held snapshot's fields are laid over the new condition before it is saved.
        ComponentSnapshot.restore(condition, held.toString(), mapper)
        return view(conditions.save(condition))
    }

    private fun requireCheckable(check: ConditionCheck, value: String) {
        val fits = when (check) {
            // Surrounding spaces are allowed. "3.5" passes; "abc" is refused.
            ConditionCheck.GREATER_THAN, ConditionCheck.LESS_THAN -> value.trim().toDoubleOrNull() != null
            // The pattern must compile as a Kotlin Regex.
            ConditionCheck.MATCHES -> runCatching { Regex(value) }.isSuccess
            else -> true
        }
        if (!fits) throw ConditionValueCheckException(check, value)
    }

    private fun view(condition: WorkflowCondition): ConditionView = ConditionView(
        id = requireNotNull(condition.id),
        workspaceId = condition.workspaceId,
        workflowId = condition.workflowId,
        name = condition.name,
        description = condition.description,
        type = condition.type,
        check = condition.check,
        values = condition.values.toList(),
        negate = condition.negate,
        functionId = condition.functionId,
        functionName = condition.functionId?.let { functions.findByIdOrNull(it)?.name },
        members = condition.members.toList(),
        expression = expressionOf(condition),
    )

    private fun expressionOf(condition: WorkflowCondition): String {
        val said = when (condition.type) {
            // Example: GREATER_THAN with values 3 and 5 reads "value greater than 3, 5".
            ConditionType.VALUE -> "value ${condition.check?.name?.lowercase()?.replace('_', ' ')} " + condition.values.joinToString(", ")
            ConditionType.FUNCTION -> "function #${condition.functionId} answers true"
            // Members are shown by id, e.g. "all of #4, #7".
            ConditionType.ALL -> "all of " + condition.members.joinToString(", ") { "#$it" }
            ConditionType.ANY -> "any of " + condition.members.joinToString(", ") { "#$it" }
        }
        // With negate set, the example above reads "not (value greater than 3, 5)".
        return if (condition.negate) "not ($said)" else said
    }

    private companion object {
        /**
         * Matches the name column's length and ConditionNameInvalidException's message.
         */
        const val NAME_MOST = 120
        const val DEFAULT_PAGE = 50
    }
}

package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.FunctionNotFoundException
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.workflow.script.ScriptResult
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime

/**
 * Decides conditions: whether a value passes a VALUE condition's check, whether a FUNCTION
 * condition's function answers true for it, whether all or any members of an ALL or ANY condition
 * hold. [negate] turns a condition's answer round.
 */
@Component
class Conditions(
    private val conditions: WorkflowConditionRepository,
    private val functions: WorkflowFunctionRepository,
    private val caller: FunctionCaller,
    private val mapper: ObjectMapper,
) {
    fun holds(condition: WorkflowCondition, value: String?, seen: Set<Long> = emptySet()): Boolean {
        val id = condition.id
        // Ids already on the path mean a member led back round, so deciding stops instead of
        // recursing forever. An unsaved condition has no id and adds nothing to the path.
        if (id != null && id in seen) throw ConditionCycleException(condition.name)
        val inner = seen + listOfNotNull(id)
        val answer = when (condition.type) {
            ConditionType.VALUE -> checked(condition.check ?: throw ConditionCheckMismatchException(condition.type), condition.values, value)
            // all and any stop at the first deciding member. With no members, ALL holds and ANY
            // does not.
            ConditionType.ALL -> members(condition).all { holds(it, value, inner) }
            ConditionType.ANY -> members(condition).any { holds(it, value, inner) }
            ConditionType.FUNCTION -> answered(condition, value)
        }
        // The answer is XORed with negate: true with negate gives false.
        return answer != condition.negate
    }

    /** The member conditions, refusing members that lead back to the condition itself. */
    fun requireNoCycle(name: String, members: List<Long>, self: Long?) {
        val open = ArrayDeque(members)
        val seen = mutableSetOf<Long>()
        while (open.isNotEmpty()) {
            val at = open.removeFirst()
            // With self null no id can match, so nothing is refused. Otherwise this is a
            // breadth-first walk through members' members.
            if (at == self) throw ConditionCycleException(name)
            // An id seen before is not expanded again, which keeps the walk finite on loops that
            // don't reach self.
            if (!seen.add(at)) continue
            // Ids that match no condition are passed over.
            conditions.findByIdOrNull(at)?.let { open += it.members }
        }
    }

    /**
     * Runs the condition's function with the value as its first parameter (JSON text for a text
     * parameter, else the JSON the value holds) and its other parameters' defaults; true or false is its answer.
     */
    private fun answered(condition: WorkflowCondition, value: String?): Boolean {
        val id = condition.functionId ?: throw ConditionFunctionRequiredException()
        val function = functions.findByIdOrNull(id) ?: throw FunctionNotFoundException(id)
        if (function.workspaceId != null && function.workspaceId != condition.workspaceId) throw ConditionFunctionElsewhereException()
        // Only the first parameter gets the value. Example: value "42" is sent as 42 to a number
        // parameter and as "42" to a text one. Value "abc" is not JSON, so it goes as "abc".
        val arguments = function.params.mapIndexed { at, param ->
            when {
                // Later parameters get their default, or JSON null when there is none.
                at > 0 -> param.defaultJson ?: "null"
                value == null -> "null"
                param.type == ValueType.STRING -> mapper.writeValueAsString(value)
                else -> runCatching { mapper.readTree(value).toString() }.getOrElse { mapper.writeValueAsString(value) }
            }
        }
        val now = OffsetDateTime.now()
        val context = mapper.writeValueAsString(
            mapOf("now" to now.toString(), "timestamp" to now.toInstant().toEpochMilli(), "workspaceId" to condition.workspaceId),
        )
        // Only a trimmed true or false is accepted. A failed call ends with an
        // IllegalStateException carrying its reason.
        return when (val result = caller.call(function, arguments, context, condition.workspaceId)) {
            is ScriptResult.Returned -> when (result.json?.trim()) {
                "true" -> true
                "false" -> false
                else -> throw ConditionFunctionNotBooleanException()
            }
            is ScriptResult.Failed -> error("${function.name} failed: ${result.reason}")
        }
    }

    private fun members(condition: WorkflowCondition): List<WorkflowCondition> =
        condition.members.map { conditions.findByIdOrNull(it) ?: throw ConditionNotFoundException(it) }

    private fun checked(check: ConditionCheck, values: List<String>, given: String?): Boolean {
        // A null value is checked as an empty string, and every value is trimmed first.
        val value = given?.trim().orEmpty()
        return when (check) {
            // Exact and case-sensitive, after trimming both sides.
            ConditionCheck.IN_LIST -> values.any { it.trim() == value }
            ConditionCheck.CONTAINS -> values.any { value.contains(it, ignoreCase = true) }
            ConditionCheck.STARTS_WITH -> values.any { value.startsWith(it, ignoreCase = true) }
            // A pattern may match anywhere in the value.
            ConditionCheck.MATCHES -> values.any { Regex(it).containsMatchIn(value) }
            // The value must pass every listed number. Example: 7 against 3 and 5 is true, 4 is
            // false. A value that is not a number is false.
            ConditionCheck.GREATER_THAN -> value.toDoubleOrNull()?.let { number -> values.all { number > it.toDouble() } } ?: false
            ConditionCheck.LESS_THAN -> value.toDoubleOrNull()?.let { number -> values.all { number < it.toDouble() } } ?: false
            // Empty JSON array, empty object and the text null all count as empty.
            ConditionCheck.EMPTY -> value.isEmpty() || value == "null" || value == "[]" || value == "{}"
        }
    }
}

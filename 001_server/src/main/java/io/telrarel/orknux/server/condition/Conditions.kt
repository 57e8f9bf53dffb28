package io.telrarel.orknux.server.condition

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * Decides conditions: whether a value passes a VALUE condition's check, whether all or any members
 * of an ALL or ANY condition hold. [negate] turns a condition's answer round.
 */
@Component
class Conditions(
    private val conditions: WorkflowConditionRepository,
) {
    fun holds(condition: WorkflowCondition, value: String?, seen: Set<Long> = emptySet()): Boolean {
        val id = condition.id
        if (id != null && id in seen) throw ConditionCycleException(condition.name)
        val inner = seen + listOfNotNull(id)
        val answer = when (condition.type) {
            ConditionType.VALUE -> checked(condition.check ?: throw ConditionCheckMismatchException(condition.type), condition.values, value)
            ConditionType.ALL -> members(condition).all { holds(it, value, inner) }
            ConditionType.ANY -> members(condition).any { holds(it, value, inner) }
            ConditionType.FUNCTION -> throw ConditionFunctionRequiredException()
        }
        return answer != condition.negate
    }

    /** The member conditions, refusing members that lead back to the condition itself. */
    fun requireNoCycle(name: String, members: List<Long>, self: Long?) {
        val open = ArrayDeque(members)
        val seen = mutableSetOf<Long>()
        while (open.isNotEmpty()) {
            val at = open.removeFirst()
            if (at == self) throw ConditionCycleException(name)
            if (!seen.add(at)) continue
            conditions.findByIdOrNull(at)?.let { open += it.members }
        }
    }

    private fun members(condition: WorkflowCondition): List<WorkflowCondition> =
        condition.members.map { conditions.findByIdOrNull(it) ?: throw ConditionNotFoundException(it) }

    private fun checked(check: ConditionCheck, values: List<String>, given: String?): Boolean {
        val value = given?.trim().orEmpty()
        return when (check) {
            ConditionCheck.IN_LIST -> values.any { it.trim() == value }
            ConditionCheck.CONTAINS -> values.any { value.contains(it, ignoreCase = true) }
            ConditionCheck.STARTS_WITH -> values.any { value.startsWith(it, ignoreCase = true) }
            ConditionCheck.MATCHES -> values.any { Regex(it).containsMatchIn(value) }
            ConditionCheck.GREATER_THAN -> value.toDoubleOrNull()?.let { number -> values.all { number > it.toDouble() } } ?: false
            ConditionCheck.LESS_THAN -> value.toDoubleOrNull()?.let { number -> values.all { number < it.toDouble() } } ?: false
            ConditionCheck.EMPTY -> value.isEmpty() || value == "null" || value == "[]" || value == "{}"
        }
    }
}

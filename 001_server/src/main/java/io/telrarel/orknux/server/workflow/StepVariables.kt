package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.sharing.WorkspaceSharing
import io.telrarel.orknux.server.variable.VariableKind
import io.telrarel.orknux.server.variable.VariableType
import io.telrarel.orknux.server.variable.WorkspaceVariable
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.NodeBinding
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * Fills in the workspace variables a step's bindings ask for, either as a whole reference
 * `variables.<id>` or as `variables.<id>` fields inside a template.
 *
 * A secret is never handed on: where one is asked for, the binding gets an empty value.
 */
@Component
class StepVariables(
    private val variables: WorkspaceVariableRepository,
    @param:Lazy private val sharing: WorkspaceSharing,
    private val executions: WorkflowExecutionRepository,
) {
    /**
     * The bindings with whatever answers to a workspace variable filled in. Bindings that ask
     * for no variable, or a step whose execution is gone, come back unchanged.
     */
    fun resolved(step: ExecutionStep, bindings: Map<String, NodeBinding>): Map<String, NodeBinding> {
        // Checked first so bindings that ask for no variable cost no execution lookup and come
        // back as the same map.
        if (bindings.values.none { it.asksVariable() }) return bindings
        // Without the execution there is no workspace to check variables against, so nothing is
        // filled in.
        val workspaceId = executions.findByIdOrNull(step.executionId)?.workspaceId ?: return bindings
        return bindings.mapValues { (name, binding) ->
            val asked = binding.expression.trim()
            if (!binding.reference) {
                // in a template each variable field is settled for itself; unknown or secret ones become empty
                val referenced = Placeholders.fieldsIn(binding.expression).filter { it.startsWith(PREFIX) }
                if (referenced.isEmpty()) return@mapValues binding
                // Every variable field maps to its own answer, so one missing variable empties
                // only that field, not the template.
                binding.copy(placeholders = referenced.associateWith { answer(step, name, workspaceId, it)?.value ?: "" })
            } else if (!asked.startsWith(PREFIX)) {
                binding
            } else {
                // An unknown, unusable or secret variable turns the whole reference into an empty
                // binding.
                val variable = answer(step, name, workspaceId, asked) ?: return@mapValues NodeBinding("")
                // A null value becomes an empty string; the type follows the variable so a number
                // or list stays typed.
                NodeBinding(variable.value ?: "", type = typeOf(variable.type))
            }
        }
    }

    private fun NodeBinding.asksVariable() = if (reference) expression.trim().startsWith(PREFIX) else Placeholders.fieldsIn(expression).any { it.startsWith(PREFIX) }

    /** Settles one place asking for a variable. A secret is never handed on and its value
     * does not go to the log. */
    private fun answer(step: ExecutionStep, name: String, workspaceId: Long, asked: String): WorkspaceVariable? {
        // A non-numeric id or a variable the workspace may not use both end as null, which is
        // logged the same way as an unknown one.
        val variable = asked.removePrefix(PREFIX).toLongOrNull()
            ?.let(variables::findByIdOrNull)?.takeIf { sharing.usable(workspaceId, it) }
        return when {
            variable == null -> {
                log.warn("{} reads {}, which is no variable of this workspace", step.name, asked)
                null
            }
            variable.kind == VariableKind.SECRET -> {
                // Only the variable's name is logged, never its value.
                log.warn("{} reads the secret {} into {}, which is never handed on", step.name, variable.name, name)
                null
            }
            else -> variable
        }
    }

    /**
     * A string variable gets no type, leaving the binding as plain text; a list is handed on as an
     * array.
     */
    private fun typeOf(type: VariableType) = when (type) {
        VariableType.NUMBER -> "NUMBER"
        VariableType.BOOLEAN -> "BOOLEAN"
        VariableType.LIST -> "ARRAY"
        VariableType.STRING -> null
    }

    private companion object {
        /**
         * Ids are read after this prefix, so "variables.12" asks for the variable with id 12.
         */
        const val PREFIX = "variables."
        val log = LoggerFactory.getLogger(StepVariables::class.java)
    }
}

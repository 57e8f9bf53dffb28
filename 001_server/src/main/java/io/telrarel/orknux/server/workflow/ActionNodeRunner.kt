package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.action.ActionFailedException
import io.telrarel.orknux.server.action.ActionHeaderUnresolvedException
import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.SlackDirectory
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.action.ActionHeaderRow
import io.telrarel.orknux.server.action.ActionSubtype
import io.telrarel.orknux.server.action.ConnectionAction
import io.telrarel.orknux.server.action.WorkflowAction
import io.telrarel.orknux.server.condition.Conditions
import io.telrarel.orknux.server.condition.WorkflowConditionRepository
import io.telrarel.orknux.server.embedded.HttpCapability
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.action.WorkflowActionRepository
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeBinding
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import io.telrarel.orknux.workflow.script.ScriptResult
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper
import java.time.Duration
import java.time.OffsetDateTime

/**
 * Runs an ACTION step. An action that calls a function: each of the function's parameters takes the
 * node's mapping of that name, else the action's own mapping (a reference such as `trigger.n`, or a
 * text with placeholders), else its default; the function runs
 * through the script runner and what it returns is the step's output. A function that timed out
 * may be tried again; one that failed otherwise fails the step. An HTTP request, a wait on a
 * condition and a Slack connection's message fill their texts the same way.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class ActionNodeRunner(
    private val actions: WorkflowActionRepository,
    private val functions: WorkflowFunctionRepository,
    private val caller: FunctionCaller,
    private val executions: WorkflowExecutionRepository,
    private val expressions: NodeExpressions,
    private val runLog: RunLogger,
    private val mapper: ObjectMapper,
    private val http: HttpCapability,
    private val variables: WorkspaceVariableRepository,
    private val conditions: WorkflowConditionRepository,
    private val decide: Conditions,
    private val connections: WorkspaceConnectionRepository,
    private val slack: SlackDirectory,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.ACTION

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        // A step with no action is skipped, not failed.
        val actionId = step.actionId ?: return StepResult(StepStatus.SKIPPED, "${step.name} names no action, so nothing was done.")
        val action = actions.findByIdOrNull(actionId) ?: throw StepFailedException(step.nodeKey, "${step.name}: its action (id $actionId) is gone")
        // Only FUNCTION goes on below; each other subtype returns its own result.
        when (action.subtype) {
            ActionSubtype.FUNCTION -> Unit
            ActionSubtype.HTTP_REQUEST -> return request(step, action, input, trigger)
            ActionSubtype.CONDITION -> return wait(step, action, input, trigger)
            ActionSubtype.CONNECTION -> return connection(step, action, input, trigger)
        }
        val function = action.functionId?.let { functions.findByIdOrNull(it) }
            ?: throw StepFailedException(step.nodeKey, "${action.name} names no function that is still here")
        // A missing run is retryable, while a missing action or function fails the step for good.
        val run = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)

        val drawn = expressions.mappingsOf(step)
        val scope = expressions.parse(input)
        val triggered = expressions.parse(trigger)
        val arguments = function.params.map { param ->
            val binding = bindingOf(param.name, drawn, action)
            when {
                // A blank mapping counts as none. The parameter then takes its default JSON, else
                // JSON null.
                binding == null || binding.expression.isBlank() -> param.defaultJson ?: "null"
                binding.reference -> expressions.jsonOf(binding, scope, triggered)
                else -> {
                    // For example, text "42" given to a number parameter passes 42. Text for which
                    // parse gives no node is passed as a JSON string.
                    val text = expressions.textOf(binding, scope, triggered)
                    // Text is a JSON string for a text parameter; any other kind takes the text as the JSON it holds.
                    if (param.type == ValueType.STRING) mapper.writeValueAsString(text) else expressions.parse(text)?.toString() ?: mapper.writeValueAsString(text)
                }
            }
        }
        val now = OffsetDateTime.now()
        val context = mapper.writeValueAsString(
            mapOf(
                "now" to now.toString(), "timestamp" to now.toInstant().toEpochMilli(), "workspaceId" to run.workspaceId,
                "executionId" to run.id, "nodeKey" to step.nodeKey,
            ),
        )
        // Only a timed-out function may be tried again. Any other failure is permanent, and its
        // script logs are written at WARN first.
        return when (val result = caller.call(function, arguments, context, run.workspaceId)) {
            is ScriptResult.Returned -> {
                result.logs.forEach { runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${function.name}: $it") }
                runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${function.name} returned in ${result.durationMillis} ms")
                // A function that returns nothing gives JSON null as its output.
                StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, result.json ?: "null", input))
            }
            is ScriptResult.Failed -> {
                result.logs.forEach { runLog.write(step.executionId, step.nodeKey, LogLevel.WARN, "${function.name}: $it") }
                throw ActionFailedException("${function.name} failed: ${result.reason}", permanent = !result.timedOut)
            }
        }
    }
    /** The node's mapping of [name], else the action's own (a reference, or a text with placeholders). */
    private fun bindingOf(name: String, drawn: Map<String, NodeBinding>, action: WorkflowAction): NodeBinding? =
        drawn[name] ?: action.mappings.firstOrNull { it.argument == name }
            ?.let { NodeBinding(it.expression, reference = !Placeholders.mentions(it.expression)) }

    /** [text] with each placeholder filled by the mapping of its name, else by the value of the run it names. */
    private fun filled(text: String, step: ExecutionStep, action: WorkflowAction, input: String?, trigger: String?): String {
        val drawn = expressions.mappingsOf(step)
        val scope = expressions.parse(input)
        val triggered = expressions.parse(trigger)
        // Only placeholders that have a mapping are filled from it here. textOf fills the rest
        // from the run.
        val mapped = Placeholders.fieldsIn(text).mapNotNull { field -> bindingOf(field, drawn, action)?.let { field to expressions.textOf(it, scope, triggered) } }
        return expressions.textOf(NodeBinding(text, placeholders = mapped.toMap()), scope, triggered)
    }

    /** Makes the action's HTTP request under the installation's HTTP policy; the answer (status, content type, body) is the output. */
    private fun request(step: ExecutionStep, action: WorkflowAction, input: String?, trigger: String?): StepResult {
        val run = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)
        // A header takes its literal, placeholders filled, else its variable's value, which must
        // be non-empty. A row with neither, or with a gone or empty variable, fails the action.
        val headers = action.headers?.let { mapper.readValue(it, Array<ActionHeaderRow>::class.java).toList() }.orEmpty().associate { row ->
            row.name to (row.literal?.let { filled(it, step, action, input, trigger) } ?: row.variableId?.let { variables.findByIdOrNull(it)?.value }?.takeIf { it.isNotEmpty() }
                ?: throw ActionHeaderUnresolvedException("${action.name}: header ${row.name} reads a variable that is gone or empty"))
        }
        val asked = mapOf(
            HttpCapability.URL to filled(action.url.orEmpty(), step, action, input, trigger), HttpCapability.METHOD to action.method,
            HttpCapability.HEADERS to headers, HttpCapability.BODY to action.body?.let { filled(it, step, action, input, trigger) },
        )
        val answer = http.run(HttpCapability.REQUEST, mapper.writeValueAsString(asked), run.workspaceId, sessionId = null)
        // An answer carrying a string error field fails the step, even though the request call
        // returned.
        expressions.parse(answer)?.path("error")?.stringValue(null)?.let { throw ActionFailedException("${action.name}: $it") }
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${action.method} ${asked[HttpCapability.URL]} answered ${expressions.parse(answer)?.path("status")}")
        return StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, answer, input))
    }

    /**
     * Waits until the action's condition holds for the node's `value` mapping (else what the step was
     * handed), looking again every [CHECK_SECONDS], for at most the action's timeout; the output says whether it held.
     */
    private fun wait(step: ExecutionStep, action: WorkflowAction, input: String?, trigger: String?): StepResult {
        val condition = action.conditionId?.let { conditions.findByIdOrNull(it) }
            ?: throw StepFailedException(step.nodeKey, "${action.name} names no condition that is still here")
        val binding = bindingOf(VALUE, expressions.mappingsOf(step), action)
        val value = if (binding == null) input else expressions.textOf(binding, expressions.parse(input), expressions.parse(trigger))
        // A condition that cannot be checked fails the step without a retry, unlike a missing run.
        val holds = try {
            decide.holds(condition, value)
        } catch (refused: RuntimeException) {
            throw StepFailedException(step.nodeKey, "${action.name} could not check ${condition.name}: ${refused.message}")
        }
        // The deadline counts from when the step started, or from now if it has no start. A
        // missing timeout counts as zero, so a condition that fails then completes the step at
        // once. For example, a step started 57 s ago with a 60 s timeout has 3 s left and waits 3
        // s, not 5.
        val left = Duration.between(OffsetDateTime.now(), (step.startedAt ?: OffsetDateTime.now()).plusSeconds((action.timeoutSeconds ?: 0).toLong()))
        // Running out of time completes the step with held false rather than failing it.
        if (!holds && left.toMillis() > 0) {
            return StepResult.waiting(minOf(left, Duration.ofSeconds(CHECK_SECONDS)), "${step.name} is waiting for ${condition.name}")
        }
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${step.name}: ${condition.name} " + if (holds) "held" else "did not hold in ${action.timeoutSeconds} s")
        return StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, mapper.writeValueAsString(mapOf("held" to holds)), input))
    }

    /**
     * Does a connection's action. A Slack connection sends the `text` mapping (else what the step was
     * handed) to the `channel` mapping (else the channel the run's trigger heard), a reply in the
     * `thread` mapping's thread (else the heard one); no connection type here makes issues.
     */
    private fun connection(step: ExecutionStep, action: WorkflowAction, input: String?, trigger: String?): StepResult {
        val connection = action.connectionId?.let { connections.findByIdOrNull(it) }
            ?: throw StepFailedException(step.nodeKey, "${action.name} names no connection that is still here")
        // Only a Slack connection that sends a message or replies in a thread is handled. Any
        // other pairing fails the step.
        if (connection.type != ConnectionType.SLACK || action.connectionAction !in setOf(ConnectionAction.SEND_MESSAGE, ConnectionAction.REPLY_IN_THREAD)) {
            throw StepFailedException(step.nodeKey, "${action.name}: a ${connection.type} connection cannot ${action.connectionAction?.name?.lowercase()?.replace('_', ' ')} here")
        }
        val drawn = expressions.mappingsOf(step)
        val scope = expressions.parse(input)
        val heard = expressions.parse(trigger)
        // A mapping that fills to blank counts as absent, so the fallbacks below apply.
        fun mapped(name: String) = bindingOf(name, drawn, action)?.let { expressions.textOf(it, scope, heard) }?.takeIf { it.isNotBlank() }
        val channel = mapped(CHANNEL) ?: heard?.path(CHANNEL)?.stringValue(null)
            ?: throw StepFailedException(step.nodeKey, "${action.name} has no channel to write to")
        val thread = if (action.connectionAction == ConnectionAction.REPLY_IN_THREAD) {
            // The thread comes from the mapping, else the heard thread, else the heard message's
            // ts. So a reply can start a thread under the message that set off the run.
            mapped(THREAD) ?: heard?.path(THREAD)?.stringValue(null) ?: heard?.path(TS)?.stringValue(null)
                ?: throw StepFailedException(step.nodeKey, "${action.name} has no thread to answer in")
        } else null
        // Without a text mapping the step's input is sent, or an empty text when there is none.
        val answer = slack.post(connection, channel, mapped(TEXT) ?: input.orEmpty(), thread)
        // A Slack answer without ok true fails the step as retryable.
        if (!answer.path("ok").asBoolean(false)) {
            throw StepFailedException(step.nodeKey, "${action.name}: Slack refused the message: ${answer.path("error").asString("no reason given")}", retryable = true)
        }
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${action.name} wrote to $channel" + (thread?.let { " in thread $it" } ?: ""))
        return StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, mapper.writeValueAsString(answer), input))
    }

    private companion object {
        const val VALUE = "value"
        const val CHANNEL = "channel"
        const val THREAD = "thread"
        const val TS = "ts"
        const val TEXT = "text"
        /**
         * The longest a waiting condition step sleeps before it looks again.
         */
        const val CHECK_SECONDS = 5L
    }
}

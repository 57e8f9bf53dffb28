package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.obj.ObjectShapes
import io.telrarel.orknux.server.security.WEBHOOK_PATH
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.script.ScriptResult
import jakarta.servlet.http.HttpServletRequest
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime

/**
 * Answers webhooks: a POST to /api/webhooks/<path> fires the switched-on webhook trigger with that
 * path, its body (checked against the trigger's object) handed to the run. A trigger with FUNCTION
 * authentication first asks its function, handed the request's headers and its body: only `true`
 * lets it fire. 202 with the run when one started; 404 for no such trigger; 422 for a body of the
 * wrong shape; 401 when the function did not accept it; 409 when it fired and no run came of it.
 */
@RestController
class WebhookAPI(
    private val triggers: WorkflowTriggerRepository,
    private val firing: TriggerFiring,
    private val shapes: ObjectShapes,
    private val functions: WorkflowFunctionRepository,
    private val caller: FunctionCaller,
    private val mapper: ObjectMapper,
) {
    @PostMapping("$WEBHOOK_PATH/**")
    fun receive(request: HttpServletRequest, @RequestBody(required = false) body: String?): ResponseEntity<Map<String, Any?>> {
        // "/api/webhooks/orders/new/" becomes "orders/new", the same form TriggerAPI stores.
        val path = request.requestURI.removePrefix(request.contextPath).removePrefix("$WEBHOOK_PATH/").trim('/')
        // A disabled trigger, or one that is not a webhook, answers 404 as if it were missing.
        val trigger = triggers.findByWebhookPath(path)?.takeIf { it.enabled && it.type == TriggerType.WEBHOOK }
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to "No webhook answers at $path"))
        // An empty or unreadable body is refused with 422 before shape or authentication.
        val json = body?.takeIf { it.isNotBlank() }?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?: return ResponseEntity.unprocessableContent().body(mapOf("error" to "The body is no JSON"))
        // The shape is checked before authentication, so a wrongly shaped body gets 422 even when
        // the function would refuse it.
        trigger.objectId?.let { objectId ->
            val problems = shapes.problems(objectId, json)
            if (problems.isNotEmpty()) return ResponseEntity.unprocessableContent().body(mapOf("error" to problems.joinToString("; ")))
        }
        if (trigger.authType == WebhookAuthType.FUNCTION) {
            val refused = refusal(trigger, request, json)
            if (refused != null) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(mapOf("outcome" to FiringOutcome.UNAUTHENTICATED.name, "message" to refused))
            }
        }
        // The run is handed the parsed body written out again, not the raw request text.
        val fired = firing.fire(trigger, mapper.writeValueAsString(json), ExecutionTrigger.WEBHOOK)
        val answer = mapOf("outcome" to fired.outcome.name, "runId" to fired.executionId, "message" to fired.message)
        // Any outcome but STARTED answers 409, with the outcome saying why.
        return if (fired.outcome == FiringOutcome.STARTED) ResponseEntity.status(HttpStatus.ACCEPTED).body(answer)
        else ResponseEntity.status(HttpStatus.CONFLICT).body(answer)
    }

    /**
     * Why the trigger's function does not accept the request, or null when it answers true. It is
     * called with the headers (an object of lower-case names) as its first parameter and the body
     * as its second; any further parameters take their defaults.
     */
    private fun refusal(trigger: WorkflowTrigger, request: HttpServletRequest, body: JsonNode): String? {
        val function = trigger.authFunctionId?.let { functions.findByIdOrNull(it) } ?: return "${trigger.name} has no function to ask"
        // Names are lower-cased and repeated values joined, so two Accept headers give "a, b".
        // Names differing only in case keep the last one.
        val headers = request.headerNames.toList().associate { it.lowercase() to request.getHeaders(it).toList().joinToString(", ") }
        val handed = listOf(mapper.writeValueAsString(headers), mapper.writeValueAsString(body))
        // A one-parameter function gets only the headers. Parameters past the second take their
        // default JSON, else null.
        val arguments = function.params.mapIndexed { at, param -> handed.getOrNull(at) ?: param.defaultJson ?: "null" }
        val now = OffsetDateTime.now()
        val context = mapper.writeValueAsString(
            mapOf("now" to now.toString(), "timestamp" to now.toInstant().toEpochMilli(), "workspaceId" to trigger.workspaceId),
        )
        // Only a literal true accepts; "True", "1" or a string "true" refuse.
        return when (val result = caller.call(function, arguments, context, trigger.workspaceId)) {
            is ScriptResult.Returned -> when (result.json?.trim()) {
                "true" -> null
                "false" -> "${function.name} did not accept the request"
                else -> "${function.name} answered neither true nor false"
            }
            is ScriptResult.Failed -> "${function.name} failed: ${result.reason}"
        }
    }
}

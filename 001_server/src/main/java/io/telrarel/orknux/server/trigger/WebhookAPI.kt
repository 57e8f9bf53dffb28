package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.obj.ObjectShapes
import io.telrarel.orknux.server.security.WEBHOOK_PATH
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.ObjectMapper

/**
 * Answers webhooks: a POST to /api/webhooks/<path> fires the switched-on webhook trigger with that
 * path, its body (checked against the trigger's object) handed to the run. 202 with the run when one
 * started; 404 for no such trigger; 422 for a body of the wrong shape; 409 when it fired and no run came of it.
 */
@RestController
class WebhookAPI(
    private val triggers: WorkflowTriggerRepository,
    private val firing: TriggerFiring,
    private val shapes: ObjectShapes,
    private val mapper: ObjectMapper,
) {
    @PostMapping("$WEBHOOK_PATH/**")
    fun receive(request: HttpServletRequest, @RequestBody(required = false) body: String?): ResponseEntity<Map<String, Any?>> {
        val path = request.requestURI.removePrefix(request.contextPath).removePrefix("$WEBHOOK_PATH/").trim('/')
        val trigger = triggers.findByWebhookPath(path)?.takeIf { it.enabled && it.type == TriggerType.WEBHOOK }
            ?: return ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("error" to "No webhook answers at $path"))
        val json = body?.takeIf { it.isNotBlank() }?.let { runCatching { mapper.readTree(it) }.getOrNull() }
            ?: return ResponseEntity.unprocessableContent().body(mapOf("error" to "The body is no JSON"))
        trigger.objectId?.let { objectId ->
            val problems = shapes.problems(objectId, json)
            if (problems.isNotEmpty()) return ResponseEntity.unprocessableContent().body(mapOf("error" to problems.joinToString("; ")))
        }
        if (trigger.authType == WebhookAuthType.FUNCTION) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(mapOf("outcome" to FiringOutcome.UNAUTHENTICATED.name))
        }
        val fired = firing.fire(trigger, mapper.writeValueAsString(json), ExecutionTrigger.WEBHOOK)
        val answer = mapOf("outcome" to fired.outcome.name, "runId" to fired.executionId, "message" to fired.message)
        return if (fired.outcome == FiringOutcome.STARTED) ResponseEntity.status(HttpStatus.ACCEPTED).body(answer)
        else ResponseEntity.status(HttpStatus.CONFLICT).body(answer)
    }
}

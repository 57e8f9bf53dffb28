package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.ModelImageClient
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.LogLevel
import io.telrarel.orknux.workflow.execution.NodeKind
import io.telrarel.orknux.workflow.execution.NodeRunner
import io.telrarel.orknux.workflow.execution.RunLogger
import io.telrarel.orknux.workflow.execution.StepFailedException
import io.telrarel.orknux.workflow.execution.StepResult
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Runs an IMAGE step: the node's image model draws the node's `prompt` mapping (else what the step
 * was handed) at its size, quality and style. The picture is kept as the run's [ExecutionPicture];
 * the step's output names it (IMAGE-id). A run draws no more than `pictures.per.run`.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
class ImageNodeRunner(
    private val drawing: ModelImageClient,
    private val pictures: ExecutionPictureRepository,
    private val executions: WorkflowExecutionRepository,
    private val store: AttachmentStore,
    private val expressions: NodeExpressions,
    private val tuning: Tuning,
    private val runLog: RunLogger,
    private val mapper: ObjectMapper,
) : NodeRunner {
    override fun supports(kind: NodeKind) = kind == NodeKind.IMAGE

    override fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult {
        // With no image model the step is skipped; no picture is counted or stored.
        val modelId = step.imageModelId ?: return StepResult(StepStatus.SKIPPED, "${step.name} names no image model, so nothing was drawn.")
        val run = executions.findByIdOrNull(step.executionId)
            ?: throw StepFailedException(step.nodeKey, "${step.name} cannot find the run it belongs to", retryable = true)
        // The `prompt` mapping wins unless it is blank, then non-blank input. Having neither fails
        // the step instead of skipping it.
        val prompt = expressions.mappingsOf(step)[PROMPT]?.let { expressions.textOf(it, expressions.parse(input), expressions.parse(trigger)) }
            ?.takeIf { it.isNotBlank() } ?: input?.takeIf { it.isNotBlank() }
            ?: throw StepFailedException(step.nodeKey, "${step.name} was given nothing to draw")
        val most = tuning[Tunable.STEP_PICTURES_MOST]
        // The check runs before the model is asked. With a limit of 5 and 5 pictures already kept
        // by any node of the run, nothing is drawn.
        if (pictures.countByExecutionId(step.executionId) >= most) {
            throw StepFailedException(step.nodeKey, "${step.name}: this run has drawn the $most pictures one run may draw")
        }
        val drawn = when (val answer = drawing.draw(modelId, prompt, step.imageSize, step.imageQuality, step.imageStyle, null)) {
            is ModelImageClient.Drawn.Failed -> throw StepFailedException(step.nodeKey, "${step.name}: ${answer.reason}")
            is ModelImageClient.Drawn.Picture -> answer
        }
        // The filename comes from the prompt and the content type the model returned.
        val filename = PictureFilenames.of(prompt, drawn.contentType)
        val picture = pictures.save(
            ExecutionPicture(
                executionId = step.executionId, nodeKey = step.nodeKey, workspaceId = run.workspaceId, prompt = prompt,
                filename = filename, contentType = drawn.contentType, sizeBytes = drawn.bytes.size.toLong(),
                location = store.put(run.workspaceId, filename, drawn.bytes),
            ),
        )
        // The id exists only after save, e.g. IMAGE-12.
        val key = "${ArtifactKind.IMAGE.name}-${picture.id}"
        runLog.write(step.executionId, step.nodeKey, LogLevel.INFO, "${step.name} drew $key ($filename, ${picture.sizeBytes} bytes)")
        val output = mapper.createObjectNode().put("picture", key).put("filename", filename).put("contentType", picture.contentType)
            .put("sizeBytes", picture.sizeBytes).put("prompt", prompt)
        // The picture's description goes under the node's output name beside the carried input, or
        // alone when the node names none.
        return StepResult(StepStatus.COMPLETED, expressions.alongsideJson(step.outputName, mapper.writeValueAsString(output), input))
    }

    private companion object {
        const val PROMPT = "prompt"
    }
}

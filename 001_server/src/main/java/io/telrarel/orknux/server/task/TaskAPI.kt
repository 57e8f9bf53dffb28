package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.security.WorkspaceAccess
import java.time.format.DateTimeFormatter
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * Background tasks: started by a person in a workspace they can see, run by the [TaskEngine] in
 * force, listed, read and stopped by those who see the workspace.
 */
@Controller
class TaskAPI(
    private val tasks: TaskRepository,
    private val pictures: TaskPictureRepository,
    private val agents: AgentRepository,
    private val access: WorkspaceAccess,
    private val engine: TaskEngine,
    private val loop: TaskLoop,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    @MutationMapping
    fun startTask(@Argument input: StartTaskInput): TaskView {
        // Checked before the prompt or the agent, so nothing about an unseen workspace is told.
        access.requireVisible(input.workspaceId)
        val prompt = input.prompt.trim().ifEmpty { throw TaskPromptMissingException() }
        // An agent from another workspace is refused as if it did not exist.
        val agent = agents.findByIdOrNull(input.agentId)?.takeIf { it.workspaceId == input.workspaceId }
            ?: throw TaskAgentUnusableException("There is no agent ${input.agentId} in this workspace")
        if (!agent.enabled) throw TaskAgentUnusableException("${agent.name} is switched off")
        if (agent.modelId == null) throw TaskAgentUnusableException("${agent.name} has no model to work with")
        // The title is the given one, trimmed, else the prompt's first line, cut to 200
        // characters. "Fix login\nand tests" gives "Fix login".
        val task = tasks.save(
            Task(
                workspaceId = input.workspaceId,
                agentId = requireNotNull(agent.id),
                title = (input.title?.trim()?.ifEmpty { null } ?: prompt.lineSequence().first()).take(TITLE_LENGTH),
                prompt = prompt,
                issueId = input.issueId,
                createdBy = person(),
            ),
        )
        // Started apart from the answer: a start that fails (Temporal down) leaves the task queued for the TaskSweep.
        val id = requireNotNull(task.id)
        // A failure is logged rather than thrown, so the answer never waits on the engine.
        Thread.ofVirtual().start { runCatching { engine.begin(id) }.onFailure { log.warn("Task {} could not be started: {}", id, it.message) } }
        return view(task)
    }

    @QueryMapping
    fun task(@Argument id: Long): TaskView? = visible(id)?.let(::view)

    @QueryMapping
    fun tasks(
        @Argument workspaceId: Long,
        @Argument status: TaskStatus?,
        @Argument search: String?,
        @Argument page: Int?,
        @Argument size: Int?,
    ): TaskPage {
        access.requireVisible(workspaceId)
        // A negative page becomes 0 and the size is kept within 1 to 100, defaulting to 20. Newest
        // first, with the id breaking ties.
        val paging = PageRequest.of((page ?: 0).coerceAtLeast(0), (size ?: PAGE).coerceIn(1, MOST), Sort.by(Sort.Direction.DESC, "createdAt", "id"))
        // A blank search counts as none.
        val looking = search?.trim().orEmpty()
        val found = when {
            status != null && looking.isNotEmpty() -> tasks.searchingWithStatus(workspaceId, status, looking, paging)
            status != null -> tasks.findByWorkspaceIdAndStatus(workspaceId, status, paging)
            looking.isNotEmpty() -> tasks.searching(workspaceId, looking, paging)
            else -> tasks.findByWorkspaceId(workspaceId, paging)
        }
        return TaskPage(found.content.map(::view), found.number, found.size, found.totalElements.toInt(), found.totalPages)
    }

    @MutationMapping
    fun stopTask(@Argument id: Long): TaskView {
        val task = visible(id) ?: throw TaskNotFoundException(id)
        // Saves the stop first. The nudge then wakes a parked task, so its engine sees it over now
        // instead of after its delay.
        loop.stop(id, person())
        engine.nudge(id)
        // Read again to show the stopped state, falling back to the copy read before.
        return view(tasks.findByIdOrNull(id) ?: task)
    }

    private fun visible(id: Long): Task? {
        access.requireSignedIn()
        // A task in an unseen workspace reads as missing.
        return tasks.findByIdOrNull(id)?.takeIf { access.canSee(it.workspaceId) }
    }

    /**
     * Empty when there is no authentication.
     */
    private fun person(): String = SecurityContextHolder.getContext().authentication?.name.orEmpty()

    private fun view(task: Task): TaskView {
        val id = requireNotNull(task.id)
        return TaskView(
            id = id,
            workspaceId = task.workspaceId,
            agentId = task.agentId,
            sessionId = task.sessionId,
            title = task.title,
            prompt = task.prompt,
            status = task.status,
            issueId = task.issueId,
            turns = task.turns,
            result = task.result,
            error = task.error,
            createdBy = task.createdBy,
            createdAt = task.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            startedAt = task.startedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            finishedAt = task.finishedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            pictures = pictures.findByTaskIdOrderByDrawnAtAscIdAsc(id).map {
                TaskPictureView(requireNotNull(it.id), it.filename, it.contentType, it.sizeBytes, it.prompt, "/api/task-pictures/${it.id}")
            },
        )
    }

    private companion object {
        const val TITLE_LENGTH = 200
        const val PAGE = 20
        const val MOST = 100
    }
}

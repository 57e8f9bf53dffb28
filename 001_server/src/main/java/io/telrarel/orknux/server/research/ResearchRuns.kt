package io.telrarel.orknux.server.research

import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.ExecutionTrigger
import io.telrarel.orknux.workflow.execution.GraphVersion
import io.telrarel.orknux.workflow.execution.ResumePoint
import io.telrarel.orknux.workflow.execution.RunEnded
import io.telrarel.orknux.workflow.execution.RunStarted
import io.telrarel.orknux.workflow.execution.StartExecutionInput
import io.telrarel.orknux.workflow.execution.StepRetrying
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecution
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository

import jakarta.annotation.PreDestroy

import java.time.OffsetDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.event.TransactionalEventListener
import org.springframework.transaction.support.TransactionTemplate

import tools.jackson.databind.ObjectMapper

/**
 * Starts and restarts the runs underneath researches, and mirrors each run into
 * its research — its stage and, when it is over, its result.
 */
@Component
class ResearchRuns(
  private val researches: ResearchRepository,
  private val executions: WorkflowExecutionRepository,
  private val steps: ExecutionStepRepository,
  private val runs: ExecutionService,
  private val delivery: ResearchDelivery,
  private val pipeline: ResearchPipeline,
  private val drafts: ResearchDrafts,
  private val mapper: ObjectMapper,
  transactions: PlatformTransactionManager,
) {

  private val log = LoggerFactory.getLogger(javaClass)

  // Each event is noted in a transaction of its own.
  private val alone = TransactionTemplate(transactions).apply {
    propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
  }

  /**
   * Starts the research's workflow off the calling thread. A start that fails
   * marks a still running research as failed.
   */
  fun launch(research: Research, payload: String) {
    val id = requireNotNull(research.id)
    starting.execute {
      try {
        runs.startExecution(StartExecutionInput(
          research.workspaceId, research.workflowId, ExecutionTrigger.MANUAL, payload, GraphVersion.DRAFT,
        ))
      } catch (error: Exception) {
        log.warn("Research {} could not be started", id, error)
        val mine = researches.findByIdOrNull(id) ?: return@execute
        if (mine.status == ResearchStatus.RUNNING) {
          mine.status = ResearchStatus.FAILED
          mine.error = error.message ?: "The workflow could not be started"
          mine.finishedAt = OffsetDateTime.now()
          researches.save(mine)
        }
      }
    }
  }

  /** What to say while the workflow underneath is still being written. */
  fun planning(researchId: Long) {
    val progress = mapper.writeValueAsString(ResearchProgress("Planning the research", stage = ResearchStage.PLAN))
    researches.noteProgress(researchId, progress, "[]")
  }

  /**
   * Starts a new run of the research's workflow from [nodeKey] of [previous], or
   * from the beginning when no node is given, and waits for the new run's id.
   * Only one restart of a research may be under way at a time.
   */
  fun restart(research: Research, previous: WorkflowExecution, nodeKey: String?): Long {
    val id = requireNotNull(research.id)
    val waiting = CompletableFuture<Long>()
    // putIfAbsent is the lock: a second restart of the same research finds the first one's future
    // and is refused until that one ends.
    if (restarting.putIfAbsent(id, waiting) != null) {
      throw ResearchStillRunningException(id)
    }
    try {
      starting.execute {
        try {
          // The engine will read this graph, so the graph it reads must be the one the
          // work was done against: the draft a manual run keeps, the published version a
          // trigger started.
          val version = if (previous.trigger == ExecutionTrigger.MANUAL) GraphVersion.DRAFT
            else GraphVersion.PUBLISHED
          val part = nodeKey?.let { node ->
            ResumePoint(requireNotNull(previous.id), node)
          }

          val started = runs.startExecution(StartExecutionInput(
            previous.workspaceId, previous.workflowId, ExecutionTrigger.MANUAL,
            previous.input, version, part, previous.id,
          ))
          waiting.complete(started.id)
        } catch (refused: Exception) {
          waiting.completeExceptionally(refused)
        } finally {
          // Removes only this restart's own future, so a restart that began after this one
          // finished is never dropped by mistake.
          restarting.remove(id, waiting)
        }
      }
    } catch (rejected: RejectedExecutionException) {
      // When the pool refuses the task the future never completes, so the entry is cleared here or
      // every later restart of this research would be refused.
      restarting.remove(id, waiting)
      throw rejected
    }
    return try {
      // Blocks the caller until the new run is known, either from this task or from the started
      // listener, whichever completes the future first.
      waiting.get()!!
    } catch (failed: ExecutionException) {
      // Rethrows what the start itself threw rather than the wrapper, so callers see the engine's
      // own exception.
      throw failed.cause ?: failed
    }
  }

  /**
   * Links a starting run to its research, or lets a run restarted from one of the
   * research's runs take the research over.
   */
  @TransactionalEventListener(fallbackExecution = true)
  fun started(event: RunStarted) {
    var claimed: Long? = null
    runCatching {
      alone.executeWithoutResult {
        val run = executions.findById(event.executionId).orElse(null) ?: return@executeWithoutResult

        // A run that is already the research's own only needs its link written down.
        researchOf(run)?.also { formal ->
          claimed = formal.id
          if (formal.executionId == null) {
            researches.attachRun(requireNotNull(formal.id), event.executionId)
          }
          return@executeWithoutResult
        }

        claimed = claimedBy(run)?.id
        follow(run, event)
      }
    }.onFailure { error ->
      log.warn("Could not note run {} on its research", event.executionId, error)
    }
    // A restart waiting on this research learns which run started.
    claimed?.let { restarting[it]?.complete(event.executionId) }
  }

  /**
   * Points the research at a run restarted from one of its runs, and returns the
   * research's id, or null when the run is not such a restart.
   */
  private fun follow(run: WorkflowExecution, event: RunStarted): Long? {
    val carried = run.startedFrom ?: return null
    // A run carried on from another is left to the run it carries on from.
    if (event.carriedOn) return null

    val mine = claimedBy(run) ?: return null
    val id = requireNotNull(mine.id)
    val earlier = earlierRunsOf(mine)
    val current = mine.executionId
    // A run the research already points at has nothing to take over.
    if (current == run.id) return null

    // Only a run that descends from one of the research's own runs takes it over,
    // and not while the research's current run is still going.
    if (!descendsFrom(carried, (earlier + listOfNotNull(current)).toSet())) return null
    if (mine.status == ResearchStatus.RUNNING &&
      current?.let { executions.findById(it).orElse(null) }?.status == ExecutionStatus.RUNNING) return null

    // The stage the run resumes at; a run started from the beginning plans again.
    val stage = event.resumedAt?.let { STAGES[it] ?: if (it == "reviewing") ResearchStage.REVIEW else null }
      ?: if (event.resumedAt == null) ResearchStage.PLAN else null
    val gathered = stage?.let { handedOn(carried, it) }
    val (progress, sources, images) = pipeline.restarted(mine, stage, gathered)

    // The runs the research carries after the takeover: its earlier runs plus the one it is
    // leaving, with duplicates removed.
    val known = (earlier + listOfNotNull(current)).distinct()
    researches.restarted(
      id, requireNotNull(run.id),
      ResearchStatus.RUNNING, progress, sources, images, mapper.writeValueAsString(known),
      if (stage == ResearchStage.SAVE) mine.reviewRounds else null,
    )
    drafts.forget(id)

    log.info("Research {} restarted on run {} from {}", id, run.id, event.resumedAt ?: "the beginning")
    return id
  }

  /** Whether following `startedFrom` back from `from` reaches any run of `reach`. */
  private fun descendsFrom(from: Long, reach: Set<Long>): Boolean {
    val isContinuing = LinkedHashSet<Long>()
    var runId: Long? = from
    // add returns false on a run already seen, so a loop in startedFrom ends the walk instead of
    // spinning.
    while (runId != null && isContinuing.add(runId)) {
      if (runId in reach) return true
      // A missing run ends the walk with false.
      runId = executions.findById(runId).orElse(null)?.startedFrom
    }
    return false
  }

  /**
   * What the gathering steps of run [from] found, for a restart at [stage] — read
   * from the completed steps of that run.
   */
  private fun handedOn(from: Long, stage: ResearchStage): ResearchGathered? {
    // Later stages look at followUp first, then gather, so the most recent gathering step that
    // left parseable output wins.
    val past = when (stage) {
      ResearchStage.FOLLOW_UP -> listOf("gather")
      ResearchStage.WRITE, ResearchStage.REVIEW, ResearchStage.SAVE -> listOf("followUp", "gather")
      else -> return null
    }
    // associateBy keeps the last completed step per node key, in step order.
    val ledger = steps.findByExecutionIdOrderByOrderAsc(from).filter { it.status == StepStatus.COMPLETED }.associateBy { it.nodeKey }
    return past.firstNotNullOfOrNull { node ->
      ledger[node]?.output?.let(::gatheredIn)
    }
  }

  private fun gatheredIn(output: String): ResearchGathered? {
    val node = runCatching { mapper.readTree(output) }.getOrNull()?.takeIf { it.isObject } ?: return null
    // Accepts either an object holding sources directly or one wrapping it under a single key;
    // anything else gives no result.
    val body = if (node.has("sources")) node
      else node.properties().singleOrNull()?.value?.takeIf { it.isObject && it.has("sources") }
      ?: return null
    return pipeline.gatheredFrom(body)
  }

  /** The earlier runs the research carries, stored as numbers or as text. */
  fun earlierRunsOf(research: Research): List<Long> {
    val raw = research.earlierRuns ?: return emptyList()
    // Unreadable or non-array text is treated as no earlier runs rather than an error.
    val node = runCatching { mapper.readTree(raw) }.getOrNull()?.takeIf { it.isArray } ?: return emptyList()
    return node.mapNotNull { entry ->
      entry.takeIf { it.isNumber }?.longValue()
        ?: entry.takeIf { it.isTextual }?.stringValue()?.toLongOrNull()
    }
  }

  /** Notes a retried step on the progress of a running research. */
  @TransactionalEventListener(fallbackExecution = true)
  fun retrying(event: StepRetrying) {
    runCatching {
      alone.executeWithoutResult {
        val run = executions.findById(event.executionId).orElse(null) ?: return@executeWithoutResult
        val mine = researchOf(run) ?: return@executeWithoutResult

        if (mine.status == ResearchStatus.RUNNING) {
          pipeline.note(
            researchId = mine.id,
            stage = STAGES[event.nodeKey],
            said = "${event.stepName} failed on attempt ${event.attempt} of ${event.attempts}; trying again in ${event.wait.toSeconds()}s",
          )
        }
      }
    }.onFailure { error ->
      log.warn("Could not note a retry on the research of run {}", event.executionId, error)
    }
  }

  @TransactionalEventListener(fallbackExecution = true)
  fun ended(event: RunEnded) {
    runCatching { alone.executeWithoutResult { settle(event.executionId) } }
      .onFailure { error ->
        log.warn("Could not finish the research of run {}", event.executionId, error)
      }
  }

  fun settle(executionId: Long) {
    val run = executions.findById(executionId).orElse(null) ?: return
    val mine = researchOf(run) ?: return

    // Only a running research is settled, so a second end event, or one for a stopped or failed
    // research, changes nothing.
    if (mine.status != ResearchStatus.RUNNING) return
    // Records the run that ended as the research's own run.
    mine.executionId = executionId
    // Once the run is over, the research's draft is dropped.
    if (run.status != ExecutionStatus.RUNNING) {
      drafts.forget(requireNotNull(mine.id))
    }

    when (run.status) {
      // Still running: the link is recorded, but nothing is saved.
      ExecutionStatus.RUNNING -> return
      ExecutionStatus.COMPLETED -> {
        val text = reportOf(run)?.trim()?.takeIf { it.isNotEmpty() }
        if (text == null) {
          mine.status = ResearchStatus.FAILED
          mine.error = "The workflow finished without writing a report."

        } else {
          mine.status = ResearchStatus.COMPLETED
          // A report already delivered or refused is kept as written; otherwise the
          // images found are placed into it.
          val images = pipeline.imagesFrom(mine.foundImages)
          // A research that already has an artifact or an error keeps the plain text; deliver then
          // skips it as well.
          mine.result = if (mine.artifactId != null || mine.error != null) text
            else ResearchDelivery.placed(text, images, ResearchDelivery::linkOf)
          deliver(mine, text, images)
        }
      }
      // The failure is kept as the engine reported it.
      ExecutionStatus.FAILED -> {
        mine.status = ResearchStatus.FAILED
        mine.error = run.error ?: "The workflow failed without saying why."
      }
      ExecutionStatus.STOPPED -> mine.status = ResearchStatus.STOPPED
    }
    // Uses the engine's finish time when it has one, so the research and the run agree.
    mine.finishedAt = run.finishedAt ?: OffsetDateTime.now()
    researches.save(mine)
  }

  /**
   * Which research this run is: the one its input names, unless that research is
   * linked to another run, or else the one linked to this run.
   */
  private fun researchOf(run: WorkflowExecution): Research? {
    idIn(run.input, mapper)?.let {
      val mine = claimedBy(run)
      // A research named in the input but linked to a different run belongs to that run, and this
      // one gets null, with no fallback to the run-id lookup.
      return if (mine == null || mine.executionId != null && mine.executionId != run.id) null else mine
    }
    // Runs whose input names no research are matched by the link alone.
    return researches.findByExecutionId(requireNotNull(run.id))
  }

  /** The research the run's input names, if it belongs to the run's workspace. */
  private fun claimedBy(run: WorkflowExecution): Research? =
    idIn(run.input, mapper)?.let { id ->
      researches.findByIdOrNull(id)
        ?.takeIf { it.workspaceId == run.workspaceId }
    }

  private fun reportOf(run: WorkflowExecution): String? {
    // The report the run carried at its end, if it has one: under the research's
    // key first, then at the top.
    val carried = run.carried
    if (carried != null) {
      val tree = runCatching { mapper.readTree(carried) }.getOrNull()
      // The nested research.report is tried before a top-level report; only a text node counts.
      listOfNotNull(tree?.path("research")?.path("report"), tree?.path("report"))
        .firstOrNull { it.isTextual }?.let { return it.stringValue() }
    }

    // Otherwise the output of the last step that finished with one.
    val answered = steps.findByExecutionIdOrderByOrderAsc(requireNotNull(run.id))
      .filter { it.status == StepStatus.COMPLETED && !it.output.isNullOrBlank() }
      .maxByOrNull { it.finishedAt ?: OffsetDateTime.MIN }
      ?.output
      ?: return null

    // An object with a single text field is read as that text.
    return runCatching { mapper.readTree(answered) }.getOrNull().let { output ->
      when {
        // Output that is not JSON is returned as it stands.
        output == null -> answered
        output.isTextual -> output.stringValue()
        // For example, {"text":"Done"} gives "Done", while an object with two fields, or with one
        // non-text field, is returned as the raw JSON.
        output.isObject -> output.properties().singleOrNull()?.value
          ?.takeIf { it.isTextual }?.stringValue() ?: answered
        else -> answered
      }
    }
  }

  /** Where the finished report goes, if it has not been delivered or refused yet. */
  private fun deliver(research: Research, text: String, images: List<ResearchImage>) {
    if (research.artifactId != null || research.error != null) return
    when (val delivered = delivery.deliver(
      research.workspaceId, research.question, research.outputFormat, text, images,
    )) {
      is ResearchDelivery.Delivered.Saved -> research.artifactId = delivered.artifactId
      is ResearchDelivery.Delivered.Refused -> research.error = delivered.reason
    }
  }

  // Runs are started off the caller's thread, on daemon threads.
  private val starting = Executors.newCachedThreadPool { task ->
    Thread(task, "research-run").apply { isDaemon = true }
  }

  // The restarts under way, by research id, each waiting for the id of its run.
  private val restarting = ConcurrentHashMap<Long, CompletableFuture<Long>>()

  @PreDestroy
  fun stop() {
    // Interrupts starts still in flight; a restart waiting on one of them stays blocked unless its
    // future completes some other way.
    starting.shutdownNow()
  }

  companion object {
    const val RESEARCH = "research"

    val STAGES: Map<String, ResearchStage> = mapOf(
      "plan" to ResearchStage.PLAN,
      "gather" to ResearchStage.GATHER,
      "followUp" to ResearchStage.FOLLOW_UP,
      "write" to ResearchStage.WRITE,
      "review" to ResearchStage.REVIEW,
      "save" to ResearchStage.SAVE,
    )

    /**
     * The node each stage begins at: [STAGES] turned round, with REVIEW pointing at
     * the `reviewing` node.
     */
    val NODES: Map<ResearchStage, String>
      get() = STAGES.entries
        .associate { (node, stage) -> stage to node } + (ResearchStage.REVIEW to "reviewing")

    /** Given the input a run was written against, the research it answers to. */
    fun idIn(input: String?, mapper: ObjectMapper): Long? {
      // Accepts the id as a number or as numeric text, so {"research":42} and {"research":"42"}
      // both give 42; anything else, or unreadable input, gives null.
      return input?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        ?.path(RESEARCH)
        ?.takeIf { it.isNumber || it.isTextual }
        ?.asString()
        ?.toLongOrNull()
    }
  }
}

package io.telrarel.orknux.workflow.execution

/** The workflow step running on this thread, if any. */
object StepInterrupts {
    private val running = ThreadLocal<Step?>()

    fun current(): Step? = running.get()

    fun <T> during(step: Step, block: () -> T): T {
        // A nested call for another step on the same thread replaces the outer step, and its
        // finally clears the slot, so the outer step no longer shows as current.
        running.set(step)
        // The step is cleared even when the block throws, so a pooled thread never carries a
        // finished step into its next task.
        try { return block() } finally { running.remove() }
    }

    /** A step of a run: the run's id and the node's key. */
    class Step(val executionId: Long, val nodeKey: String)
}

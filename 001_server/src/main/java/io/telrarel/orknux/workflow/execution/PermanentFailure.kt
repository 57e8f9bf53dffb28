package io.telrarel.orknux.workflow.execution

/** A failure that says whether trying the step again could help: a permanent one is never retried. */
interface PermanentFailure {
    /**
     * True when trying the step again would fail the same way.
     */
    val permanent: Boolean
}

package io.telrarel.orknux.shell

/** What decides whether a command may run. */
interface Approver {
    /** Asks whether [request] may run, given [decision]. */
    fun ask(request: RunRequest, decision: Decision): Approval
}

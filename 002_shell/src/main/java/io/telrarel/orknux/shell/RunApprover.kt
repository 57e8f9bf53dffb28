package io.telrarel.orknux.shell

/**
 * Asks the person at the shell whether a command may run, and keeps an allow rule they approve with,
 * so the same kind of command is not asked about again.
 */
internal class RunApprover(private val interactive: Interactive) : Approver {
    override fun ask(request: RunRequest, decision: Decision): Approval =
        interactive.approve(request, decision).also { if (it is Approval.Pattern) interactive.keepRule(it.pattern) }
}

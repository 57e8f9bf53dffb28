package io.telrarel.orknux.shell

import java.nio.file.Path

/**
 * Decides, runs and reports each command the server sends to this computer: the person's rules and the
 * chat's mode decide whether it runs, is asked about or is refused, and the answer goes back to the server.
 */
class CommandHandler(
    /** Replaced when the person keeps a new rule, so it applies from the next command. */
    @Volatile var policy: CommandPolicy,
    private val runner: CommandRunner,
    private val approver: Approver,
    private val report: DeviceReport,
    /** The mode of the chat the command comes from. */
    private val mode: () -> String,
    /** Where a command runs when it names no directory. */
    private val home: () -> Path?,
) {
    /** Runs [request] if it may run, and answers what came of it. */
    fun handle(request: RunRequest): Answer {
        val decision = policy.decide(request.command, request.dangerous, mode())
        val approval = when (decision.verdict) {
            Verdict.DENY -> {
                report.refused(request, decision.why)
                return Answer.Failed("Not run: ${decision.why}")
            }
            Verdict.RUN -> "policy"
            Verdict.ASK -> when (approver.ask(request, decision)) {
                Approval.Declined -> {
                    report.refused(request, "Declined")
                    return Answer.Failed("Not run: the person declined it.")
                }
                else -> "person"
            }
        }
        val asked = if (request.cwd.isNullOrBlank()) request.copy(cwd = home()?.toString()) else request
        report.running(asked, approval)
        val result = try {
            runner.run(asked)
        } catch (e: Exception) {
            report.refused(asked, e.message ?: e.javaClass.simpleName)
            return Answer.Failed(e.message ?: e.javaClass.simpleName)
        }
        report.ran(asked, result, approval)
        val done = Json.obj()
            .put("exitCode", result.exitCode)
            .put("stdout", result.stdout)
            .put("stderr", result.stderr)
            .put("truncated", result.truncated)
            .put("seconds", result.seconds)
            .put("timedOut", result.timedOut)
        return Answer.Done(done)
    }
}

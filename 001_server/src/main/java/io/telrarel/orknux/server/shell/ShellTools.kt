/*
 * Describes the single terminal tool that the Shell device kind offers an agent, by filling in the
 * DeviceTools base with a spec list, a name prefix, a wait time and a briefing. Whether the tool
 * is offered depends on the LLM session: that session is looked up to its chat, and the chat's
 * origin decides. The spec and the briefing live in the companion as fixed values, and each
 * override hands back the same shared object.
 */
package io.telrarel.orknux.server.shell

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.chat.ChatOrigin
import io.telrarel.orknux.server.device.DeviceKind
import io.telrarel.orknux.server.device.DeviceTools
import io.telrarel.orknux.server.device.DeviceToolsParts
import io.telrarel.orknux.server.tuning.Tunable
import org.springframework.stereotype.Service

/**
 * The terminal the person's own computer offers while its Orknux Shell is open. In any chat not opened in the Shell these tools are not offered at all.
 */
@Service
class ShellTools(parts: DeviceToolsParts) : DeviceTools(parts, DeviceKind.SHELL) {

    override val specs: List<ToolSpec>
        get() = SPECS

    override val snapshotTool: String
        get() = ""

    override val screenshotTool: String
        get() = ""

    /**
     * Matches the start of RUN, the only tool name in SPECS.
     */
    override val prefix: String
        get() = "terminal_"

    /**
     * A null session gives false without any lookup. A session with no chat also gives false,
     * because null?.openedIn compares unequal to SHELL, and so does a chat opened anywhere other
     * than the Shell.
     */
    override fun offered(agent: Agent, session: Long?): Boolean =
        session != null && parts.chats.findFirstByLlmSessionId(session)?.openedIn == ChatOrigin.SHELL

    /**
     * The tuning value is read again on every call rather than cached here, then converted to a
     * Long number of seconds.
     */
    override fun waitSeconds(): Long = parts.tuning[Tunable.SHELL_COMMAND_SECONDS].toLong()

    override val briefing: String
        get() = BRIEFING

    companion object {
        const val RUN = "terminal_run"

        /**
         * Only command and dangerous are required. The dangerous parameter is built with
         * ToolParameterSpec directly and a boolean type map, while the other parameters go through
         * the text and number helpers.
         */
        val SPECS: List<ToolSpec> = listOf(
            ToolSpec(
                name = RUN,
                description =
                    "Runs an operating-system command on the person's own computer, where they have Orknux Shell open, and answers its exit code and what it printed (the end of it, when long). " +
                        "It runs as the person, in their shell - bash on Linux and macOS, PowerShell on Windows - in their files. " +
                        "Commands that are sudo-like, that match the person's own rules, or that you mark dangerous wait for them to approve; a declined one did not run. Set dangerous honestly: true for anything that deletes, overwrites, installs, changes system settings, kills processes, pushes, sends, publishes or spends - anything hard to undo or reaching outside this machine.",
                parameters = listOf(
                    text("command", "The command line to run, as the person would type it.", required = true),
                    ToolParameterSpec(
                        "dangerous",
                        "Whether running it could do harm that is hard to undo, or reach outside this computer. True asks the person first.",
                        required = true,
                        mapOf("type" to "boolean"),
                    ),
                    text("reason", "One short sentence on why, shown to the person when they are asked to approve."),
                    text("cwd", "The directory to run it in. Leave it out for the one the Shell was started in."),
                    number("timeoutSeconds", "How long it may run before it is stopped. Leave it out for two minutes."),
                ),
                summary = "run a command on the person's computer",
            ),
        )

        /**
         * Interpolating RUN keeps the tool name in the briefing the same as the name in the spec.
         */
        val BRIEFING: String =
            "This chat is open in Orknux Shell, so you can run commands on the person's own computer with $RUN: " +
                "look around (ls, cat, git status, uname) before you change anything, and run one command at a time. " +
                "Mark dangerous true for anything that deletes, overwrites, installs, changes settings, kills, pushes, sends or spends - the person approves those first - and never try to get round an approval or use sudo without being asked. " +
                "When it says no terminal is connected, the person has closed Orknux Shell. " +
                "In Orknux Shell the person types a skill's command with a slash at the start of a message - /plan, not the marker - so when you tell them which commands they have, write them that way."
    }
}

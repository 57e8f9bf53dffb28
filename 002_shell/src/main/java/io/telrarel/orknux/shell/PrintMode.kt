package io.telrarel.orknux.shell

import java.io.BufferedReader
import java.io.PrintStream

/**
 * `orknux -p "message"`: says one thing to an agent, prints its answer and leaves, for scripts and pipes.
 * The exit code is 0 when the answer came, 1 when the server refused.
 */
class PrintMode(
    private val store: ConfigStore,
    private val config: Config,
    private val api: Api,
    private val input: BufferedReader,
    private val out: PrintStream,
    private val err: PrintStream,
    private val theme: Theme,
) {
    fun run(message: String, workspace: String?, agent: String?, mode: String?): Int {
        val chosen = Connection.workspace(api, config, workspace) { all ->
            throw OrknuxException("Name the workspace with --workspace: ${all.joinToString { it.name }}")
        } ?: return 1
        val agents = api.agents(chosen.id).filter { it.enabled }
        val talkTo = Connection.agent(agents, config, agent) { api.chats(chosen.id) }
        val conversation = Conversation(api, chosen, talkTo, mode ?: config.mode)
        val links = Links(Links.osc8For(config.links, theme.depth), api.client.server)
        val output = object : TurnOutput {
            override fun line(text: String) = out.println(text)
            override fun phase(key: String, text: String) {}
        }
        val renderer = TurnRenderer(theme, output, if (config.thinking == "hidden") "hidden" else "collapsed", links)
        try {
            conversation.send(message) { renderer.handle(it) }
        } catch (refused: OrknuxException) {
            renderer.flush()
            err.println(refused.message ?: "The server could not answer.")
            return 1
        } finally {
            out.flush()
        }
        renderer.flush()
        out.flush()
        return 0
    }
}

package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import java.time.Duration

/**
 * Long-polls the server for the commands its agents send to this computer, while the shell is open,
 * hands each to the [handler] and posts the answer back.
 *
 * `GET` [NEXT] waits for this shell's next command: 200 with `{id, action, arguments}`, or 204 when none
 * came in the wait. The query names the client, its version and this run's [INSTANCE] (also sent in every
 * request's `X-Orknux-Shell` header). `POST` [ANSWER] takes `{id, result}` or `{id, error}`.
 */
class DeviceLoop(
    private val client: OrknuxClient,
    private val handler: CommandHandler,
    private val report: DeviceReport,
) {
    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    /** Whether the last poll reached the server. */
    @Volatile var connected: Boolean = false
        private set

    fun start() {
        running = true
        thread = Thread.ofVirtual().name("orknux-device-loop").start { loop() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
    }

    private fun loop() {
        val asking = "$NEXT?client=${OrknuxClient.encode(CLIENT)}&version=${OrknuxClient.encode(Version.VERSION)}" +
            "&instance=${OrknuxClient.encode(INSTANCE)}"
        while (running) {
            val reply = try {
                client.get(asking, Duration.ofSeconds(90))
            } catch (e: OrknuxException) {
                connected = false
                if (!pause()) return
                continue
            }
            connected = reply.ok
            if (!reply.ok) {
                if (!pause()) return
                continue
            }
            if (reply.status == 204 || reply.body.isBlank()) continue
            val command = runCatching { reply.json() }.getOrNull() ?: continue
            val id = command.str("id") ?: continue
            Thread.ofVirtual().name("orknux-device-command").start { answer(id, command) }
        }
    }

    private fun answer(id: String, command: JsonNode) {
        val answered = try {
            when (val action = command.str("action")) {
                "run" -> handler.handle(requestOf(command["arguments"]))
                else -> Answer.Failed("Orknux Shell does not know the command $action.")
            }
        } catch (e: Exception) {
            Answer.Failed(e.message ?: e.javaClass.simpleName)
        }
        val body = Json.obj().put("id", id)
        when (answered) {
            is Answer.Done -> body.set<JsonNode>("result", answered.result)
            is Answer.Failed -> body.put("error", answered.error)
        }
        val sent = runCatching { client.post(ANSWER, body) }
        if (sent.getOrNull()?.ok != true) {
            report.error("The answer to a command could not be sent: " +
                (sent.exceptionOrNull()?.message ?: sent.getOrNull()?.let { OrknuxClient.refusalOf(it.status, it.body) }))
        }
    }

    /** Waits before polling again after a failure; false once stopped. */
    private fun pause(): Boolean = try {
        Thread.sleep(RETRY)
        running
    } catch (e: InterruptedException) {
        false
    }

    companion object {
        /** Where this shell waits for its next command. */
        const val NEXT = "/api/terminal/next"

        /** Where a command's answer goes. */
        const val ANSWER = "/api/terminal/answer"

        const val CLIENT = "Orknux Shell"

        val RETRY: Duration = Duration.ofSeconds(5)

        /** A command's arguments as the request the handler decides on. */
        fun requestOf(arguments: JsonNode?): RunRequest = RunRequest(
            command = arguments.str("command") ?: "",
            cwd = arguments.str("cwd"),
            timeoutSeconds = arguments.long("timeoutSeconds")?.toInt(),
            dangerous = arguments.bool("dangerous") ?: false,
            reason = arguments.str("reason"),
        )
    }
}

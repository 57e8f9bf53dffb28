/*
 * Turns the agent's widget tool calls into calls on Widgets. specs() describes eight tools to the
 * model, handles() says whether a call name belongs here, and run() parses the call's JSON
 * arguments, dispatches by name and writes the answer back as JSON. Arguments are read leniently:
 * unparseable arguments become an empty object, numbers may arrive as text, and a missing label
 * becomes an empty string. Refusals and unknown widgets come back as JSON error text rather than
 * exceptions. A non-listing call that succeeds passes the chat's fresh widget list to the changed
 * callback before returning.
 */
package io.telrarel.orknux.server.widget

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.chat.ChatSession
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The widget tools: the agent puts a timer or stopwatch on one chat's message box, lists the chat's
 * widgets and presses a widget's buttons.
 */
@Service
class WidgetTools(
    private val mapper: ObjectMapper,
    private val widgets: Widgets,
    private val settings: InstallationSettings,
    private val agents: AgentRepository,
) {

    /**
     * The descriptions are the model's only guidance, so they tell it to read ids from widget_list
     * and to leave sound out unless the person asked.
     */
    fun specs(): List<ToolSpec> {
        val timerParameters = listOf(
            ToolParameterSpec("label", "What it is timing, in a few words; shown on the timer.", required = true),
            ToolParameterSpec("seconds", "How long it runs, in seconds.", required = true, schema = mapOf("type" to "integer")),
            ToolParameterSpec("wake", "true to be told when it ends; false by default.", required = false, schema = mapOf("type" to "boolean")),
            ToolParameterSpec(
                "sound",
                "Leave this out: whether a timer sounds when it ends is the workspace's setting. Pass true or false only when the person explicitly asked for this timer to make a sound, or to be silent.",
                required = false,
                schema = mapOf("type" to "boolean"),
            ),
        )
        // One spec per name in NAMES. A new tool needs a spec here, a name in NAMES and a branch
        // in run.
        return listOf(
            ToolSpec(
                name = LIST,
                description = "Lists the widgets above the person's message box in this chat - timers and stopwatches - with each one's id and how it stands now. The person can pause, reset or remove them too, so look here before you act on one.",
                parameters = emptyList(),
            ),
            ToolSpec(
                name = TIMER_START,
                description = "Puts a countdown timer above the person's message box, running from now, for the person to see. With wake true you are told when it reaches nought - between two steps if you are working, or by being started again if you are not.",
                parameters = timerParameters,
            ),
            ToolSpec(
                name = STOPWATCH_START,
                description = "Puts a stopwatch above the person's message box, counting up from now.",
                parameters = listOf(ToolParameterSpec("label", "What it is timing, in a few words; shown on the stopwatch.", required = true)),
            ),
            ToolSpec(name = PAUSE_TOOL, description = "Pauses a running timer or stopwatch; it keeps the time it had.", parameters = listOf(ID)),
            ToolSpec(name = RESUME_TOOL, description = "Starts a paused timer or stopwatch again from where it stopped.", parameters = listOf(ID)),
            ToolSpec(name = RESET_TOOL, description = "Puts a timer back to its full length, or a stopwatch back to nought and no laps, stopped.", parameters = listOf(ID)),
            ToolSpec(name = LAP_TOOL, description = "Records a lap on a stopwatch: the time it shows now, added to its list of laps.", parameters = listOf(ID)),
            ToolSpec(name = REMOVE_TOOL, description = "Takes a widget away from above the person's message box.", parameters = listOf(ID)),
        )
    }

    /**
     * run refuses any name outside its own branches, so this check and those branches must name
     * the same tools.
     */
    fun handles(name: String): Boolean = name in NAMES

    /**
     * Runs one widget tool call in [chat] and returns its answer as JSON. After any call but a
     * listing, [changed] is given the chat's widgets.
     */
    fun run(chat: ChatSession, call: ToolCall, changed: (List<WidgetView>) -> Unit): String {
        // Arguments that fail to parse become an empty object, so each reader below sees absent
        // fields and either defaults or refuses with a message.
        val args = runCatching { mapper.readTree(call.arguments) }.getOrNull() ?: mapper.createObjectNode()
        return try {
            // A chat without an id throws IllegalArgumentException, which neither catch below
            // handles.
            val chatId = requireNotNull(chat.id)
            val answer: Any = when (call.name) {
                // The listing also reports the workspace's per-chat widget limit under "most".
                LIST -> mapOf("widgets" to widgets.list(chatId), "most" to settings.widgetsPerChat())
                // A missing or non-numeric seconds refuses before Widgets is called.
                TIMER_START -> widgets.startTimer(
                    chat,
                    text(args, "label"),
                    number(args, "seconds") ?: throw WidgetRefusedException("Say for how many seconds, as a number"),
                    wake = args.path("wake").asBoolean(false),
                    by = who(chat),
                    // An absent or unreadable value is null and defers to the workspace; an
                    // explicit true or false overrides it.
                    sound = args.path("sound").let { raw ->
                        when {
                            raw.isBoolean -> raw.asBoolean()
                            // Text is trimmed and lowercased, then must be exactly true or false:
                            // " TRUE " gives true, while "yes" gives null and defers to the
                            // workspace.
                            raw.isString -> raw.stringValue().trim().lowercase().toBooleanStrictOrNull()
                            else -> null
                        }
                    },
                )
                // A stopwatch takes only a label and who started it; it has no wake or sound.
                STOPWATCH_START -> widgets.startStopwatch(chat, text(args, "label"), who(chat))
                // The four button tools differ only in the action constant they pass to
                // Widgets.act.
                PAUSE_TOOL -> widgets.act(chat, id(args), PAUSE)
                RESUME_TOOL -> widgets.act(chat, id(args), RESUME)
                RESET_TOOL -> widgets.act(chat, id(args), RESET)
                LAP_TOOL -> widgets.act(chat, id(args), LAP)
                // Removal's result is wrapped as {"removed": ...} so the answer is still a JSON
                // object.
                REMOVE_TOOL -> mapOf("removed" to widgets.remove(chat, id(args)))
                else -> throw WidgetRefusedException("There is no tool called ${call.name}")
            }
            // A listing changes nothing.
            if (call.name != LIST) changed(widgets.list(chatId))
            // Whatever Widgets returned is serialized as is, so its shape is the shape the model
            // sees.
            mapper.writeValueAsString(answer)
        } catch (refused: WidgetRefusedException) {
            // Refusals go back to the model as words rather than as an exception.
            mapper.writeValueAsString(mapOf("error" to refused.message))
        } catch (missing: ChatWidgetNotFoundException) {
            // The message points the model to the listing, e.g. "<message>. widget_list lists the
            // ones it has."
            mapOf("error" to "${missing.message}. $LIST lists the ones it has.").let(mapper::writeValueAsString)
        }
    }

    /** The chat's agent's name, or "agent" when there is none. */
    private fun who(chat: ChatSession): String =
        chat.agentId?.let { agents.findByIdOrNull(it)?.name } ?: "agent"

    /**
     * A missing or non-string label becomes an empty string rather than a refusal.
     */
    private fun text(args: JsonNode, name: String): String =
        args.path(name).takeIf { it.isString }?.stringValue() ?: ""

    /** Reads a number sent either as a number or as text, such as 180 or "180". */
    private fun number(args: JsonNode, name: String): Long? {
        // path gives a missing node rather than null for an absent field, so the checks below need
        // no null test.
        val value = args.path(name)
        return when {
            // asLong drops any fraction, so 90.7 reads as 90.
            value.isNumber -> value.asLong()
            // Text is trimmed before parsing: " 180 " reads as 180, but "3m" or "1.5" reads as
            // null.
            value.isString -> value.stringValue().trim().toLongOrNull()
            else -> null
        }
    }

    /**
     * A missing id and an unreadable id refuse with the same message.
     */
    private fun id(args: JsonNode): Long =
        number(args, "id") ?: throw WidgetRefusedException("Say which widget, by the id $LIST gives")

    companion object {
        // These are the names the model calls. Renaming one changes both the tool the model sees
        // and the branch run matches.
        const val LIST = "widget_list"
        const val TIMER_START = "widget_timer_start"
        const val STOPWATCH_START = "widget_stopwatch_start"
        const val PAUSE_TOOL = "widget_pause"
        const val RESUME_TOOL = "widget_resume"
        const val RESET_TOOL = "widget_reset"
        const val LAP_TOOL = "widget_lap"
        const val REMOVE_TOOL = "widget_remove"

        // handles checks call names against this set.
        val NAMES = setOf(LIST, TIMER_START, STOPWATCH_START, PAUSE_TOOL, RESUME_TOOL, RESET_TOOL, LAP_TOOL, REMOVE_TOOL)

        // One spec is shared by the five tools that act on an existing widget: pause, resume,
        // reset, lap and remove.
        private val ID = ToolParameterSpec("id", "The widget's id, from widget_list or the call that made it.", required = true, schema = mapOf("type" to "integer"))
    }
}

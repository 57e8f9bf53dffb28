package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.embedded.HttpCapability
import io.telrarel.orknux.server.embedded.PictureAddresses
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.StoredTypes
import java.util.Base64
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Runs `picture_view` ([AgentTools.VIEW_TOOL]), which the tools that keep a picture under a key point the
 * model at: the picture kept in the conversation's store under a key, or fetched into it from an address
 * ([PictureAddresses]), is handed to the model as the pictures a person sends are, in the turn after the
 * round's results, since a tool's result carries words alone.
 */
@Component
class PictureView(
    private val store: LlmSessionStore,
    private val addresses: PictureAddresses,
    private val mapper: ObjectMapper,
) {
    /** The tool for [agent]'s turn in [session]; what it was asked to show is taken with [Shed.shown]. */
    fun shed(agent: Agent, session: Long): Shed = Shed(agent, session)

    /**
     * One per turn. Pictures gather across run() calls until shown() hands them over and clears
     * the list.
     */
    inner class Shed(private val agent: Agent, private val session: Long) : ToolShed {
        private val pictures = mutableListOf<String>()

        override fun specs() = listOf(AgentTools.VIEW_TOOL)

        override fun handles(name: String) = name == AgentTools.VIEW_TOOL.name

        override fun run(call: ToolCall): String {
            val asked = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull() ?: return error("The arguments are not JSON.")
            val url = asked.path("url").asString("").trim()
            val key = if (url.isNotEmpty()) {
                // A url wins over a key when both are given. Whether the agent holds any HTTP tool
                // is passed on to the fetch.
                when (val fetched = addresses.fetch(url, session, agent.tools.any { it in HttpCapability.TOOLS })) {
                    is PictureAddresses.Fetched.Refused -> return error(fetched.why)
                    is PictureAddresses.Fetched.Kept -> fetched.key
                }
            } else {
                asked.path("key").asString("").trim().ifEmpty { return error("Give the key a picture is kept under, or its url.") }
            }
            val held = store.content(session, key) ?: return error(PictureAddresses.nothingUnder(key, store.nothingUnder(session, key)))
            // Parameters after ';' are dropped and the type lowercased, e.g. "image/PNG; q=1"
            // becomes "image/png".
            val type = held.kind?.contentType?.substringBefore(';')?.trim()?.lowercase()
            // A missing type is also refused, since null is in no set of shown pictures.
            if (type !in StoredTypes.SHOWN_PICTURES) return error("\"$key\" holds ${type ?: "something"}, which is no picture that can be shown.")
            // Kept as a data URL with a base64 body, the form in which the picture is handed to
            // the model.
            pictures += "data:$type;base64," + Base64.getEncoder().encodeToString(held.bytes())
            return mapper.writeValueAsString(mapOf("key" to key, "shown" to "The picture follows."))
        }

        /** The pictures shown since this was last asked. */
        fun shown(): List<String> = pictures.toList().also { pictures.clear() }
    }

    private fun error(text: String): String = mapper.writeValueAsString(mapOf("error" to text))
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.attachment.InstallationSettings
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/** Tells the agent what the date and time are now: a model does not know it by itself. */
@Service
class DateTools(
    private val settings: InstallationSettings,
    private val mapper: ObjectMapper,
) {
    /** The date tool, bound to nothing. */
    fun shed(): ToolShed = object : ToolShed {
        override fun specs(): List<ToolSpec> = listOf(
            ToolSpec(
                NOW,
                "Says the date, the time and the day of the week now, in this installation's working " +
                    "timezone (${settings.workingTimezone()}) or in the one you name.",
                listOf(ToolParameterSpec(TIMEZONE, "A timezone such as Europe/Warsaw or UTC; left out, the working one.")),
                summary = "the date and time now",
                readOnly = true,
            ),
        )

        override fun handles(name: String): Boolean = name == NOW

        override fun run(call: ToolCall): String {
            // Blank or unreadable arguments, or no timezone given, all count as asking for the
            // working zone rather than failing the call.
            val named = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }).path(TIMEZONE).asString("").trim() }.getOrDefault("")
            // ZoneId.of throws on an unknown id. That is turned into an error result, so the agent
            // can name another zone.
            val zone = if (named.isEmpty()) settings.workingZone() else runCatching { ZoneId.of(named) }.getOrNull()
                ?: return mapper.writeValueAsString(mapOf("error" to "$named is not a timezone. Name one such as Europe/Warsaw or UTC."))
            val now = ZonedDateTime.now(zone)
            return mapper.writeValueAsString(
                mapOf(
                    "now" to now.toOffsetDateTime().toString(),
                    "date" to now.toLocalDate().toString(),
                    "time" to now.toLocalTime().withNano(0).toString(),
                    "weekday" to now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                    "timezone" to zone.id,
                ),
            )
        }
    }

    companion object {
        const val NOW = "date_now"
        private const val TIMEZONE = "timezone"
    }
}

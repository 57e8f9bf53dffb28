package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.interaction.InteractionHandler
import io.telrarel.orknux.server.interaction.InteractionRequest
import org.springframework.stereotype.Component

/** Resolves the plans put to the person in plan mode: approved, kept planning or rejected. */
@Component
class PlanAnswers(private val modes: ChatModes) : InteractionHandler {
    override val kind = ChatModes.KIND

    /**
     * A single choice goes on as a one-item list with no text, so ChatModes handles both forms
     * alike.
     */
    override fun answered(request: InteractionRequest, option: String, by: String) =
        modes.answered(request, listOf(option), null, by)

    override fun answered(request: InteractionRequest, options: List<String>, text: String?, by: String) =
        modes.answered(request, options, text, by)
}

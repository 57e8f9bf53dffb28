package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.interaction.InteractionHandler
import io.telrarel.orknux.server.interaction.InteractionRequest
import org.springframework.stereotype.Component

/** Resolves the questions an agent put to the person with `ask_person`: the answer goes back to its session. */
@Component
class QuestionAnswers(private val questions: QuestionTools) : InteractionHandler {
    override val kind = QuestionTools.KIND

    /**
     * A question may be dismissed without an answer. The dismissal is passed to QuestionTools.
     */
    override val dismissible: Boolean
        get() = true

    /**
     * A single choice goes on as a one-item list with no text, the same as a choice among several.
     */
    override fun answered(request: InteractionRequest, option: String, by: String) =
        questions.answered(request, listOf(option), null, by)

    override fun answered(request: InteractionRequest, options: List<String>, text: String?, by: String) =
        questions.answered(request, options, text, by)

    override fun dismissed(request: InteractionRequest, by: String) = questions.dismissed(request, by)
}

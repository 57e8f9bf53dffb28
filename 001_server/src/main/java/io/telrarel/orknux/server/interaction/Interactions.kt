package io.telrarel.orknux.server.interaction

import java.time.OffsetDateTime
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The requests a session puts to its operator.
 *
 * A request is asked, waits, and is answered exactly once.
 *
 * Nothing here knows what a question is about: acting on an answer is the business of the
 * handler registered for the request's kind.
 */
@Service
class Interactions(
    private val requests: InteractionRequestRepository,
    handlers: List<InteractionHandler>,
) {
    /** The handlers by the kind they declare. A kind nobody named is refused when it is asked. */
    private val byKind: Map<String, InteractionHandler> = handlers.associateBy { it.kind }

    /** Puts the question.
     *
     * @param subjectId what the answer applies to. Optional, because most questions are simply asked.
     * @throws IllegalArgumentException when no handler answers this kind - the inquiry is
     *   refused at the source rather than left to starve
     */
    @Transactional
    fun ask(
        workspaceId: Long,
        llmSessionId: Long,
        kind: String,
        subjectId: Long?,
        askedBy: String?,
        question: String,
        options: List<InteractionOption>,
        items: List<InteractionItem> = emptyList(),
        multiple: Boolean = false,
        allowsText: Boolean = false,
    ): InteractionRequest {
        // Checking the kind here means a request can never be stored that nothing could later
        // answer; without it the request would wait forever.
        require(kind in byKind) { "No handler answers requests of kind $kind" }
        return requests.save(
            InteractionRequest(
                workspaceId = workspaceId,
                llmSessionId = llmSessionId,
                kind = kind,
                subjectId = subjectId,
                askedBy = askedBy,
                question = question,
                options = InteractionOptions.encode(options),
                items = InteractionItems.encode(items),
                multiple = multiple,
                allowsText = allowsText,
            ),
        )
    }

    /** Answers a request with a single option. */
    @Transactional
    fun answer(
        request: InteractionRequest,
        option: String,
        by: String,
    ): InteractionRequest = answer(request, listOf(option), null, by)

    /** Answers a request, once. Acting on the answer is the handler's business; this only
     *  decides whether there is an answer at all to act on.
     *
     * A request that already has `chosen` filled is refused rather than quietly answered again.
     * Options are trimmed, blanks dropped and repeats collapsed; each must be one the request
     * offered. Words are only taken where the request allows text, more than one option only
     * where it allows several, and an answer with neither is refused. */
    @Transactional
    fun answer(
        request: InteractionRequest,
        options: List<String>,
        text: String?,
        by: String,
    ): InteractionRequest {
        // A non-null chosen marks any finished request, whether answered, dismissed or settled, so
        // all three refuse a second answer here.
        if (request.chosen != null) {
            throw InteractionAlreadyAnsweredException(requireNotNull(request.id))
        }
        val offered = InteractionOptions.ids(request.options)
        // Trimming before filtering drops options that are only spaces, and distinct means a
        // repeated option counts once: ["a", " a "] becomes ["a"].
        val chosen = options.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Only the first unknown option is reported, and the check comes before the text and count
        // rules, so an unknown option wins over those errors.
        chosen.firstOrNull { it !in offered }?.let { throw InteractionOptionUnknownException(it) }
        // Text of only spaces counts as no words at all, so it neither breaks the allowsText rule
        // nor satisfies the need for an answer.
        val words = text?.trim()?.ifEmpty { null }
        if (words != null && !request.allowsText) {
            throw InteractionAnswerInvalidException("This request takes one of its options, not words")
        }
        // Counted after repeats collapse, so ["a", "a"] is one option and is taken by a request
        // that allows only one.
        if (chosen.size > 1 && !request.multiple) {
            throw InteractionAnswerInvalidException("This request takes one option")
        }
        if (chosen.isEmpty() && words == null) {
            throw InteractionAnswerInvalidException("Choose an option or write an answer")
        }
        val handler =
            byKind[request.kind]
                ?: error("No handler answers requests of kind ${request.kind}")
        // A lone option with no words goes to the single-option form of the handler; every other
        // mix goes to the list form, where the list may be empty.
        request.outcome =
            if (words == null && chosen.size == 1) {
                handler.answered(request, chosen.single(), by)
            } else {
                handler.answered(request, chosen, words, by)
            }
        /** An answer given only in words is recorded as IN_OWN_WORDS. */
        request.chosen = chosen.joinToString(",").ifEmpty { IN_OWN_WORDS }
        request.answerText = words
        request.chosenBy = by
        request.chosenAt = OffsetDateTime.now()
        // The outcome is set before chosen is filled, so a handler that throws leaves the request
        // unanswered.
        return requests.save(request)
    }

    /** Dismisses a request, once, recording it as DISMISSED.
     *
     * Refused for any handler that is not dismissible: there the request is answered by one of
     * its options. */
    @Transactional
    fun dismiss(
        request: InteractionRequest,
        by: String,
    ): InteractionRequest {
        // Checked before dismissibility, so a request that is already finished reports that first.
        if (request.chosen != null) {
            throw InteractionAlreadyAnsweredException(requireNotNull(request.id))
        }
        val handler =
            byKind[request.kind]
                ?: error("No handler answers requests of kind ${request.kind}")
        if (!handler.dismissible) {
            throw InteractionAnswerInvalidException("This request is answered by one of its options")
        }
        request.outcome = handler.dismissed(request, by)
        request.chosen = DISMISSED
        request.chosenBy = by
        request.chosenAt = OffsetDateTime.now()
        return requests.save(request)
    }

    /** Whether a request can be dismissed, as its kind's handler says; false where there is none. */
    fun dismissible(request: InteractionRequest): Boolean = byKind[request.kind]?.dismissible ?: false

    /** Gives every request about a subject the outcome, and settles those still unanswered. */
    @Transactional
    fun settled(
        kind: String,
        subjectId: Long,
        outcome: String,
        by: String,
    ) {
        // Every request about the subject gets the outcome, answered ones too; only the unanswered
        // ones have chosen, chosenBy and chosenAt filled.
        requests.findByKindAndSubjectId(kind, subjectId).forEach { request ->
            request.outcome = outcome
            if (request.chosen == null) {
                request.chosen = SETTLED_ELSEWHERE
                request.chosenBy = by
                request.chosenAt = OffsetDateTime.now()
            }
            requests.save(request)
        }
    }

    /** The whole of them, for a session's page - including the ones waiting and the ones turned
     * away. */
    fun of(llmSessionId: Long): List<InteractionRequest> =
        requests.findByLlmSessionIdOrderByCreatedAtAscIdAsc(llmSessionId)

    /**
     * These markers share the chosen column with option ids, so an offered option with one of
     * these ids could not be told apart from them.
     */
    companion object {
        /** What a request is settled with when it is settled without an operator answering it. */
        const val SETTLED_ELSEWHERE = "settled"

        /** What a request is recorded as chosen when it was answered only in words. */
        const val IN_OWN_WORDS = "own-words"

        /** What a dismissed request is recorded as chosen. */
        const val DISMISSED = "dismissed"
    }
}

package io.telrarel.orknux.server.interaction

import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionVisibility
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/** The API for answering and dismissing interaction requests, and for listing a session's requests. */
@Controller
class InteractionAPI(
    private val interactions: Interactions,
    private val requests: InteractionRequestRepository,
    private val llmSessions: LlmSessionRepository,
    private val access: WorkspaceAccess,
    private val visibility: SessionVisibility,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /**
     * A session's requests, each with whether it can be dismissed.
     */
    @QueryMapping
    fun sessionRequests(@Argument sessionId: Long): List<InteractionRequestView> {
        visibility.requireReadable(sessionId)

        // Each request is paired with whether it can be dismissed, so a client can offer dismissal
        // only where the handler allows it.
        return interactions.of(sessionId).map { InteractionRequestView.of(it, interactions.dismissible(it)) }
    }

    /**
     * Answer a request.
     *
     * `option` is a single choice and is put in front of `options`; `text` is passed along
     * with them.
     */
    @MutationMapping
    fun answerRequest(
        @Argument id: Long,
        @Argument option: String?,
        @Argument options: List<String>?,
        @Argument text: String?,
    ): InteractionRequestView {
        // The request is looked up before the access check because the workspace to check is read
        // from the request itself.
        val request = requests.findByIdOrNull(id) ?: throw InteractionRequestNotFoundException(id)
        access.requireVisible(request.workspaceId)

        // Without an authenticated caller the answer and its audit entry are attributed to
        // "system".
        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        // A single option goes first, then the list; with both null the answer carries no options
        // and only the text.
        val chosen = listOfNotNull(option) + (options ?: emptyList())
        // The answer is recorded before the audit entry, so a refused answer throws here and
        // leaves no audit trace.
        val answered = interactions.answer(request, chosen, text, by)

        // Name what was answered for the audit entry: option labels instead of their ids,
        // and any text in quotes.
        val labels = InteractionOptions.decode(request.options).associate { it.id to it.label }
        // An id with no matching label, or one the stored options cannot be decoded for, is logged
        // as the raw id.
        val names = chosen.map { labels[it] ?: it }
        // Blank or whitespace-only text is left out of the label entirely rather than logged as
        // empty quotes.
        val quoted = text?.trim()?.takeIf { it.isNotEmpty() }?.let { "\"$it\"" }
        // For example, options "a" and "b" labelled Yes and No, with text " ok ", give: Yes, No,
        // "ok".
        val label = (names + listOfNotNull(quoted)).joinToString(", ")

        auditRecorder.record(
            request.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Request ${request.id} from ${request.askedBy ?: "an agent"} answered: $label",
        )

        return InteractionRequestView.of(answered)
    }

    /**
     * Close a request without answering it.
     *
     * Whether it is allowed is the handler's to say.
     */
    @MutationMapping
    fun dismissRequest(@Argument id: Long): InteractionRequestView {
        val request = requests.findByIdOrNull(id) ?: throw InteractionRequestNotFoundException(id)
        access.requireVisible(request.workspaceId)

        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        // A handler that refuses dismissal throws here, before anything is audited.
        val dismissed = interactions.dismiss(request, by)

        auditRecorder.record(
            request.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Request ${request.id} from ${request.askedBy ?: "an agent"} dismissed",
        )

        return InteractionRequestView.of(dismissed)
    }

}

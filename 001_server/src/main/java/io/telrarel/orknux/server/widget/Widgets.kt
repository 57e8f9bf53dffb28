package io.telrarel.orknux.server.widget

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.chat.ChatSession
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import java.time.Clock
import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Keeps the widgets on a chat: starts them, acts on them, and lines each
 * timer's finishing up with the [io.telrarel.orknux.server.llm.SessionInbox].
 *
 * Each kind of widget is handled by a [WidgetKind], looked up by its kind name.
 */
@Service
class Widgets(
    private val widgets: ChatWidgetRepository,
    private val settings: InstallationSettings,
    private val inbox: SessionInbox,
    kinds: List<WidgetKind>,
) {
    /**
     * If two kinds share a name, the last in the list wins.
     */
    private val byKind = kinds.associateBy { it.kind }

    /** When things are read; the server's clock. */
    internal var clock: Clock = Clock.systemDefaultZone()

    private fun now(): OffsetDateTime = OffsetDateTime.now(clock)

    fun list(chatId: Long): List<WidgetView> =
        widgets.findByChatSessionIdOrderByIdAsc(chatId).map { view(it) }

    /** One widget as a caller is told about it, the moment in question the server's. */
    fun view(widget: ChatWidget): WidgetView {
        val kind = byKind[widget.kind]
            ?: throw WidgetRefusedException("No widget of kind ${widget.kind} is known here")
        return kind.view(widget, WidgetState.read(widget.state), now())
    }

    /**
     * Sets a timer running. It runs on the server; with [wake] set, its finish
     * is booked with the chat's session, which the chat must already have.
     * [sound] is passed on to the timer's state.
     */
    @Transactional
    fun startTimer(
        chat: ChatSession,
        label: String,
        seconds: Long,
        wake: Boolean,
        by: String,
        sound: Boolean? = null,
    ): WidgetView {
        val longest = settings.widgetTimerMaxSeconds()
        if (seconds <= 0L) {
            throw WidgetRefusedException("A timer runs for a number of seconds greater than zero")
        }
        if (seconds > longest) {
            throw WidgetRefusedException(
                "A timer can run for at most $longest seconds on this installation")
        }
        // A timer that should wake the session needs one to post its finish to; without wake, a
        // chat with no session may still run one.
        if (wake && chat.llmSessionId == null) {
            throw WidgetRefusedException("This chat has no session to wake yet")
        }
        // The cast assumes the kind registered under TIMER is a TimerWidget; getValue throws if
        // none is registered.
        val kind = byKind.getValue("TIMER") as TimerWidget
        return made(chat, "TIMER", label, kind.started(seconds, wake, now(), sound), by)
    }

    /** Sets a stopwatch running. */
    @Transactional
    fun startStopwatch(chat: ChatSession, label: String, by: String): WidgetView {
        val kind = byKind.getValue("STOPWATCH") as StopwatchWidget
        return made(chat, "STOPWATCH", label, kind.started(now()), by)
    }

    /** Saves a new widget on the chat, after checking the chat's widget limit and the label. */
    private fun made(
        chat: ChatSession,
        kind: String,
        label: String,
        state: tools.jackson.databind.node.ObjectNode,
        by: String,
    ): WidgetView {
        val chatId = requireNotNull(chat.id)
        val most = settings.widgetsPerChat()
        // The count is taken before saving, so with a limit of 5 a chat holding 5 widgets is
        // refused the sixth.
        if (widgets.countByChatSessionId(chatId) >= most) {
            throw WidgetRefusedException("This chat holds $most widgets already, the most it may; remove one first")
        }
        // Trimming comes before cutting to 200 characters, so a label of only spaces is refused
        // below rather than saved empty.
        val named = label.trim().take(LABEL_LENGTH)
        if (named.isEmpty()) throw WidgetRefusedException("Give the widget a label")
        val saved = widgets.save(
            ChatWidget(
                chatSessionId = chatId,
                kind = kind,
                label = named,
                state = state.toString(),
                createdBy = by,
            ),
        )
        rearm(chat, saved)
        return view(saved)
    }

    /**
     * Applies one of the widget kind's actions and answers with the widget as
     * it is afterwards.
     */
    @Transactional
    fun act(chat: ChatSession, id: Long, action: String): WidgetView {
        val widget = owned(chat, id)
        val kind = byKind[widget.kind]
            ?: throw WidgetRefusedException("No widget of kind ${widget.kind} is known here")
        if (action !in kind.actions) {
            throw WidgetRefusedException(
                "A ${widget.kind.lowercase()} takes ${kind.actions.sorted().joinToString(", ")}, not $action",
            )
        }
        // The state is re-read from the stored text and handed to the kind with the same now() the
        // view will use, so the answer reflects the action at that moment.
        widget.state = kind.act(WidgetState.read(widget.state), action, now()).toString()
        // This stamp uses the system clock, not the injected clock that now() reads.
        widget.updatedAt = OffsetDateTime.now()
        val saved = widgets.save(widget)
        // Rearming after the save keeps the booked finish in step with the new state: a pause or
        // reset withdraws the old event, and a restart books a fresh one.
        rearm(chat, saved)
        return view(saved)
    }

    /**
     * Takes a widget off the chat, withdrawing whatever finish is still booked
     * for it, and answers with the widget as it was last.
     */
    @Transactional
    fun remove(chat: ChatSession, id: Long): WidgetView {
        val widget = owned(chat, id)
        // The view is taken before deletion, so the caller sees the widget's last reading.
        val last = view(widget)
        // The booked finish is withdrawn before the row goes, since the eventId lives only in the
        // widget's state.
        WidgetState.read(widget.state).path("eventId")
            .takeIf { it.isNumber }
            ?.asLong()
            ?.let { inbox.withdraw(it) }
        widgets.delete(widget)
        return last
    }

    /** Named by id, and only within the chat it was asked of: a widget does not reach across chats. */
    private fun owned(chat: ChatSession, id: Long): ChatWidget {
        val widget = widgets.findByIdOrNull(id)
        // A widget on another chat is reported as not found, not refused, so the caller cannot
        // tell it exists.
        if (widget != null && widget.chatSessionId == chat.id) return widget
        throw ChatWidgetNotFoundException(id)
    }

    /**
     * Withdraws any finish already booked for the widget, then books a new one
     * when the widget rings at a time still ahead and the chat has a session,
     * keeping the booked event's id in the widget's state.
     */
    private fun rearm(chat: ChatSession, widget: ChatWidget) {
        val kind = byKind[widget.kind] ?: return
        val state = WidgetState.read(widget.state)
        // The old event is withdrawn before any new one is posted, so a widget never has two
        // finishes booked at once.
        state.path("eventId").takeIf { it.isNumber }?.asLong()?.let { inbox.withdraw(it) }
        state.remove("eventId")
        val rings = kind.ringsAt(state)
        val session = chat.llmSessionId
        // A finish is booked only when it lies strictly ahead; a timer already due, or a chat
        // without a session, keeps no eventId.
        if (rings != null && session != null && rings.isAfter(now())) {
            val id = inbox.posted(session, SessionEventKind.TIMER, "Timer '${widget.label}' finished.", rings)
            state.put("eventId", id)
        }
        widget.state = state.toString()
        // This second save stores the eventId, so the row saved by the caller is written again
        // within the same transaction.
        widgets.save(widget)
    }

    companion object {
        const val LABEL_LENGTH = 200
    }
}

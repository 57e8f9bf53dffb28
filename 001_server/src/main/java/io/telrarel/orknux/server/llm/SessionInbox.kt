package io.telrarel.orknux.server.llm

import jakarta.annotation.PreDestroy
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

/**
 * What reaches a session while it runs or sleeps: answers, schedules' runs, timers, messages. A running
 * turn [take]s what is due; a sleeping session is woken by a [SessionEventDue] when something falls due,
 * at once for what is posted now and by a check every few seconds for what is booked ahead.
 */
@Service
class SessionInbox(
    private val events: SessionEventRepository,
    private val published: ApplicationEventPublisher,
    @Value("\${orknux.session-inbox.check-seconds:5}") private val checkSeconds: Long,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** Up to when due events have been announced; null until the first check, which announces all. */
    @Volatile
    private var announcedUntil: OffsetDateTime? = null

    /**
     * A single daemon thread runs the checks, so two checks never overlap and the thread never
     * keeps the JVM alive.
     */
    private val checker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "session-inbox-due").apply { isDaemon = true }
    }

    @EventListener(ApplicationReadyEvent::class)
    fun startChecking() {
        // Zero or a negative interval turns the periodic check off. Events booked ahead then only
        // reach a turn that calls take, or a direct call to wakeDue.
        if (checkSeconds <= 0) return
        // An exception escaping a scheduled task would stop all later runs, so each failure is
        // only logged.
        checker.scheduleWithFixedDelay({
            runCatching { wakeDue() }.onFailure { log.warn("Waking sessions with due events failed: {}", it.message) }
        }, checkSeconds, checkSeconds, TimeUnit.SECONDS)
    }

    @PreDestroy
    fun stop() {
        checker.shutdownNow()
    }

    /** Puts [text] in the session's inbox, due now, and wakes the session. */
    @Transactional
    fun post(session: Long, kind: SessionEventKind, text: String) {
        events.save(SessionEvent(sessionId = session, kind = kind, note = text))
        // This is published before the transaction commits. A listener that reads the inbox at
        // once may not see the new row yet.
        published.publishEvent(SessionEventDue(session))
    }

    /** Books [text] for [at]; its id, by which it can be withdrawn. */
    @Transactional
    fun posted(session: Long, kind: SessionEventKind, text: String, at: OffsetDateTime): Long =
        requireNotNull(events.save(SessionEvent(sessionId = session, kind = kind, note = text, dueAt = at)).id)

    /** Puts a message that arrived during a running turn in the inbox; its id. */
    @Transactional
    fun postArrived(session: Long, text: String): Long =
        requireNotNull(events.save(SessionEvent(sessionId = session, kind = SessionEventKind.MESSAGE, note = text)).id)

    /** Withdraws the session's event [asked] if it was not taken yet; whether it was withdrawn. */
    @Transactional
    fun withdraw(session: Long, asked: Long): Boolean {
        // An id belonging to another session is answered as if absent, and an event already taken
        // is never removed.
        val event = events.findByIdOrNull(asked)?.takeIf { it.sessionId == session && it.deliveredAt == null } ?: return false
        events.delete(event)
        return true
    }

    /** Withdraws a booked event, if it was not taken yet. */
    @Transactional
    fun withdraw(eventId: Long) {
        events.findByIdOrNull(eventId)?.takeIf { it.deliveredAt == null }?.let { events.delete(it) }
    }

    /**
     * What is due for the session, oldest first, each taken once. In a transaction of its own, so that
     * a caller after another transaction's commit (a wake) still saves the taking.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    fun take(session: Long): List<String> {
        val now = OffsetDateTime.now()
        val due = events.findBySessionIdAndDeliveredAtIsNullAndDueAtLessThanEqualOrderByDueAtAscIdAsc(session, now)
        // Every event taken in one call gets the same deliveredAt, the instant used to select
        // them.
        due.forEach { it.deliveredAt = now }
        events.saveAll(due)
        return due.map { it.note }
    }

    /**
     * Wakes each session with a booked event that fell due since one interval before the last check, so
     * an event whose booking was committed after a check passed its due time is announced too.
     */
    fun wakeDue() {
        val now = OffsetDateTime.now()
        // The window reaches one interval back to cover late commits. With 5 seconds and a last
        // check at 12:00:10, events due after 12:00:05 are announced, so a session may be woken
        // twice for one event. The first check reaches back 100 years, so every untaken due event
        // is announced once after start.
        val after = announcedUntil?.minusSeconds(checkSeconds) ?: now.minusYears(100)
        events.findByDeliveredAtIsNullAndDueAtGreaterThanAndDueAtLessThanEqual(after, now)
            .map { it.sessionId }
            .distinct()
            .forEach { published.publishEvent(SessionEventDue(it)) }
        // This is set only after every session has been published. A failure above keeps the old
        // mark, so the next check covers the gap.
        announcedUntil = now
    }
}

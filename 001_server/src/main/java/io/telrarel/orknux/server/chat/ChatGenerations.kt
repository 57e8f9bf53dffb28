package io.telrarel.orknux.server.chat

import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The answers being given, by chat. Listeners are told when a chat takes a generation and when it
 * holds none any more.
 */
@Component
open class ChatGenerations {

    /** a chat may hold several generations at once */
    private val inFlight = ConcurrentHashMap<Long, MutableList<ChatGeneration>>()

    /** Listeners for a chat going idle or taking a generation; a failing listener is ignored. */
    private val idle = CopyOnWriteArrayList<(Long) -> Unit>()
    private val busy = CopyOnWriteArrayList<(Long, ChatGeneration) -> Unit>()

    fun whenBusy(listener: (Long, ChatGeneration) -> Unit) {
        busy += listener
    }

    /** The chats currently holding at least one generation. */
    fun answeringChats(): Set<Long> = inFlight.filterValues { it.isNotEmpty() }.keys.toSet()

    fun whenIdle(listener: (Long) -> Unit) {
        idle += listener
    }

    /**
     * Adds [generation] to the chat, tells the busy listeners and wakes anyone waiting in
     * [awaitWoken].
     */
    fun register(chatId: Long, generation: ChatGeneration) {
        // compute runs atomically per chat, so two registrations cannot each create a list and
        // lose one generation.
        inFlight.compute(chatId) { _, held -> (held ?: CopyOnWriteArrayList()).apply { add(generation) } }
        // runCatching keeps one failing listener from skipping the rest or undoing the
        // registration.
        for (listener in busy) runCatching { listener(chatId, generation) }
        // Notifying after the list is updated means a woken awaitWoken scan finds the new
        // generation.
        synchronized(arrivals) { arrivals.notifyAll() }
    }

    /**
     * Waits for the latest woken generation of the chat that is not over, or returns null once
     * [given] holds.
     */
    fun awaitWoken(chatId: Long, given: () -> Boolean): ChatGeneration? = synchronized(arrivals) {
        while (!given()) {
            // The latest woken generation that is not over wins, and scanning again each pass
            // skips ones finished meanwhile.
            inFlight[chatId]?.lastOrNull { it.woken && !it.isOver() }?.let { return it }
            arrivals.wait(1_000) // bounded so [given] is re-checked even without a notification
        }
        null
    }

    fun release(chatId: Long, generation: ChatGeneration) {
        // Finishing first wakes blocked frameAt readers even if the generation was never
        // registered for this chat.
        generation.finish()
        // An emptied list is removed, so the key disappears and answeringChats and answering stay
        // in step.
        inFlight.computeIfPresent(chatId) { _, held -> held.apply { remove(generation) }.ifEmpty { null } }
        // Idle listeners run only when no generation remains, and also when the chat held none to
        // start with.
        if (!answering(chatId)) for (listener in idle) runCatching { listener(chatId) }
    }

    /** Whether the chat holds any generation. */
    fun answering(chatId: Long): Boolean = inFlight[chatId].orEmpty().isNotEmpty()

    fun current(chatId: Long): ChatGeneration? = inFlight[chatId]?.lastOrNull()

    fun interrupt(chatId: Long) {
        for (generation in inFlight[chatId].orEmpty()) {
            // Voice turns hang up ordinarily; every other turn takes the plain hang-up.
            if (generation.voice) generation.hangup.hangUpOrdinarily() else generation.hangup.hangUp()
        }
    }

    /** Notified whenever a generation is registered. */
    private val arrivals = Object()
}

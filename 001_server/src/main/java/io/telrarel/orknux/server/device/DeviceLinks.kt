package io.telrarel.orknux.server.device

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode

/**
 * The registry of parked long-polls, one link per (user, kind, instance).
 *
 * Turns a call into a round trip to a device through the link it polls on.
 */
@Service
class DeviceLinks(private val tuning: Tuning) {

    private companion object {
        /** The longest instance, client name or version kept for a link. */
        const val CLIENT_LENGTH = 120

        /** A link nobody polls or waits on is forgotten after this long unseen. */
        const val FORGOTTEN_SECONDS = 3_600L
    }

    /** The clock deciding whether a link still counts alive. */
    internal var clock: Clock = Clock.systemUTC()

    /** One link — commands flow out of its queue, answers fill its waiting map. */
    private class Link(
        val user: String,
        val kind: DeviceKind,
        val instance: String = "",
    ) {
        val queue: LinkedBlockingQueue<DeviceCommand> = LinkedBlockingQueue()
        val waiting: ConcurrentHashMap<String, CompletableFuture<DeviceAnswer>> =
            ConcurrentHashMap()
        @Volatile var client: String? = null
        @Volatile var version: String? = null
        @Volatile var lastSeen: Instant = Instant.EPOCH
        /** The long-polls parked on it right now. */
        @Volatile var asking: Int = 0
        /** When its current life began — its first poll, or its first poll after it lapsed. */
        @Volatile var since: Instant = Instant.EPOCH
    }

    private data class Key(val user: String, val kind: DeviceKind, val instance: String)

    private val links: ConcurrentHashMap<Key, Link> = ConcurrentHashMap()
    /** Which connection answers a user's chat. */
    private val claims: ConcurrentHashMap<Triple<String, DeviceKind, String>, String> =
        ConcurrentHashMap()

    private fun linkOf(user: String, kind: DeviceKind, instance: String): Link =
        links.computeIfAbsent(Key(user, kind, instance)) { Link(user, kind, instance) }

    /** Every link of a kind belonging to a user. */
    private fun linksOf(user: String, kind: DeviceKind): List<Link> =
        links.entries.filter { it.key.user == user && it.key.kind == kind }.map { it.value }

    /** The most recently opened connected link of a kind — where a plain call goes. */
    private fun newest(user: String, kind: DeviceKind): Link? =
        linksOf(user, kind).filter(::connected).maxByOrNull { it.since }

    /** The user's connected computers of a kind — newest first, named as their clients are. */
    fun computers(user: String, kind: DeviceKind): List<Computer> =
        linksOf(user, kind).filter(::connected).sortedByDescending { it.since }
            .map { Computer(it.instance.ifEmpty { it.client ?: kind.said }, it.client, it.since) }

    /** Bind a chat to the named connection. */
    fun claim(user: String, kind: DeviceKind, chat: String, instance: String) {
        // Truncated the same way next truncates instances, so a long name still matches its link's
        // key.
        claims[Triple(user, kind, chat)] = instance.take(CLIENT_LENGTH)
    }

    /** Forget the links nobody polls or waits on and nobody has seen for [FORGOTTEN_SECONDS]. */
    private fun forget() {
        // For example at 12:00 the cutoff is 11:00; a link last seen at 10:59 with nothing parked
        // is dropped.
        val before = clock.instant().minusSeconds(FORGOTTEN_SECONDS)
        // A link with a poll parked or a call awaiting an answer is kept however long unseen, so
        // waiting calls never lose their future.
        links.entries.removeIf { (_, link) ->
            link.asking == 0 && link.waiting.isEmpty() && link.lastSeen.isBefore(before)
        }
    }

    /** A client's turn on the connection of its kind: take the next command, or time out empty. */
    fun next(
        user: String,
        kind: DeviceKind,
        client: String?,
        version: String?,
        waitMillis: Long,
        instance: String? = null,
    ): DeviceCommand? {
        // A desktop without an instance is named by its client; other kinds without one share
        // the unnamed link.
        forget()
        // An explicit instance wins even for a desktop; an empty instance string still yields the
        // shared unnamed link.
        val named = instance ?: if (kind == DeviceKind.DESKTOP) client else null
        val link = linkOf(user, kind, named?.take(CLIENT_LENGTH) ?: "")
        // A lapsed link comes back a newer one: its line in the computer menus begins anew.
        if (!connected(link)) link.since = clock.instant()
        link.client = client?.take(CLIENT_LENGTH)
        link.version = version?.take(CLIENT_LENGTH)
        link.lastSeen = clock.instant()
        // The count is read without the lock by connected and forget; the lock only keeps
        // concurrent increments and decrements from losing one another.
        synchronized(link) { link.asking++ }
        return try {
            // Null when nothing arrives within waitMillis; the client then polls again.
            link.queue.poll(waitMillis, TimeUnit.MILLISECONDS)
        } finally {
            synchronized(link) { link.asking-- }
            // Stamped again on the way out, so a link counts alive for the connected window after
            // its last poll ends, not after it began.
            link.lastSeen = clock.instant()
        }
    }

    /** A chat's fire-and-forget line to the user's connected device of a kind. */
    fun post(user: String, kind: DeviceKind, action: String, arguments: JsonNode): Boolean =
        leave(user, kind, action, arguments) != null

    /**
     * Leave a command on the newest connected device of a kind without awaiting an answer;
     * null when none is connected.
     */
    fun leave(user: String, kind: DeviceKind, action: String, arguments: JsonNode): DeviceCommand? {
        val link = newest(user, kind) ?: return null
        val command = DeviceCommand(UUID.randomUUID().toString(), action, arguments)
        link.queue.put(command)
        return command
    }

    /** Take back a left command the device is not known to have taken. */
    fun withdraw(user: String, kind: DeviceKind, command: DeviceCommand): Boolean =
        linksOf(user, kind).any { it.queue.remove(command) }

    /** Deliver a client's answer to the call that sent its command; false when none waits. */
    fun answer(user: String, kind: DeviceKind, id: String, answer: DeviceAnswer): Boolean =
        linksOf(user, kind).firstNotNullOfOrNull { it.waiting.remove(id) }
            ?.complete(answer) ?: false

    /** When a kind's client was last in hand — none if no connected one. */
    fun presence(user: String, kind: DeviceKind): DevicePresence? =
        newest(user, kind)?.let {
            DevicePresence(it.user, it.kind, it.client, it.version, it.lastSeen)
        }

    /**
     * Connected while a poll is parked, or when seen within the tuned window; with a 30 second
     * window a link last seen 31 seconds ago with no poll counts gone.
     */
    private fun connected(link: Link): Boolean =
        link.asking > 0 ||
            link.lastSeen.isAfter(clock.instant().minusSeconds(tuning.get(Tunable.DEVICE_CONNECTED_SECONDS).toLong()))

    /**
     * Call a kind's device: park the command for a client to take, and await its answer —
     * none kept unanswered longer than [waitSeconds]. A named [computer] gets exactly that
     * connection or the call refuses. Otherwise, when the chat is claimed by a connection,
     * only that connection may answer; an unclaimed chat's shell call prefers connections
     * without an instance, then goes to the newest connected one.
     *
     * @throws DeviceNotConnectedException when no instance answers for the user
     * @throws DeviceUnansweredException when the client does not answer in time
     * @throws DeviceElsewhereException when the chat is claimed by a connection that is gone
     */
    fun call(
        user: String,
        kind: DeviceKind,
        action: String,
        arguments: JsonNode,
        waitSeconds: Long? = null,
        chat: String? = null,
        computer: String? = null,
    ): DeviceAnswer {
        val held = chat?.let { claims[Triple(user, kind, it)] }
        val link =
            if (computer != null) {
                // Matches the same display name computers gives, so a name picked from that list
                // finds its link.
                linksOf(user, kind).filter(::connected)
                    .firstOrNull { (it.instance.ifEmpty { it.client ?: kind.said }) == computer }
                    ?: throw DeviceNotConnectedException(kind)
            } else if (held != null) {
                // A claim never falls back to another link: a gone claimed connection refuses
                // rather than running the command on a different computer.
                links[Key(user, kind, held)]?.takeIf(::connected)
                    ?: throw DeviceElsewhereException(kind)
            } else {
                val connected = linksOf(user, kind).filter(::connected)
                val candidates =
                    if (kind == DeviceKind.SHELL && chat != null) {
                        // For a shell call from a chat, links without an instance are preferred;
                        // only when none is connected do named ones count.
                        connected.filter { it.instance.isEmpty() }.ifEmpty { connected }
                    } else {
                        connected
                    }
                // Ties in since go to whichever maxByOrNull meets first; no candidate means no
                // connected device.
                candidates.maxByOrNull { it.since } ?: throw DeviceNotConnectedException(kind)
            }
        val command = DeviceCommand(UUID.randomUUID().toString(), action, arguments)
        val waiting = CompletableFuture<DeviceAnswer>()
        // The future is registered before the command is queued, so an answer arriving as soon as
        // a client takes the command still finds its waiter.
        link.waiting[command.id] = waiting
        link.queue.put(command)
        val seconds = waitSeconds ?: tuning.get(Tunable.DEVICE_CALL_SECONDS).toLong()
        try {
            // The wait is bounded, so get throws TimeoutException rather than blocking; the future
            // is only ever completed with a DeviceAnswer, so the result is not null.
            return waiting.get(seconds, TimeUnit.SECONDS)!!
        } catch (e: TimeoutException) {
            // Take back a command not yet taken, so it is not run after the caller gave up.
            link.queue.remove(command)
            throw DeviceUnansweredException(kind, seconds)
        } catch (e: ExecutionException) {
            // Rethrows what the future was completed exceptionally with, rather than the wrapper.
            throw e.cause ?: e
        } finally {
            // Runs on every outcome, so a timed-out or failed call leaves no waiter behind to keep
            // the link from being forgotten.
            link.waiting.remove(command.id)
        }
    }
}

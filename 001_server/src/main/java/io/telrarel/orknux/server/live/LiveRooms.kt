package io.telrarel.orknux.server.live

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.springframework.stereotype.Component
import org.springframework.transaction.event.TransactionPhase
import org.springframework.transaction.event.TransactionalEventListener

/**
 * Who is in which live document right now: an in-memory presence set plus a small fan-out of presence, pointer and save frames to each open tab.
 */
@Component
class LiveRooms(
        private val tuning: Tuning,
) {
    /** One live room: an item and its kind. */
    data class Key(
            val kind: LiveKind,
            val id: Long,
    )

    /** One open tab: its queue of frames, who it is, and the latest pointers of the others waiting to be sent to it. */
    class Seat(
            val key: Key,
            /** The viewer id this tab joined as. */
            val viewer: String,
            /** Its login. */
            val login: String,
    ) {
        internal val frames = LinkedBlockingQueue<Frame>()

        /** Latest pointer by sender viewer; only the newest state per sender is kept. */
        internal val pointers = ConcurrentHashMap<String, PointerView>()

        /** Set while a POINTERS frame is queued, so a burst of moves between two drains goes out as one batch. */
        internal val pointerWaiting = AtomicBoolean(false)

        /** Whether any frame is queued for this tab. */
        fun waiting(): Boolean = frames.isNotEmpty()

        /** Takes the next batch for the tab, parking until there is one; null once the tab is closed. */
        fun next(): List<Frame>? {
            val frame = frames.take()
            // CLOSED and POINTERS are both Frame("", Unit), so they are told apart only by
            // identity (===); an equal-looking frame built elsewhere is treated as an ordinary
            // one-frame batch.
            if (frame === Frame.CLOSED) {
                return null
            }
            if (frame !== Frame.POINTERS) {
                return listOf(frame)
            }
            // The flag is cleared before the map is drained, so a pointer stored during the drain
            // either goes out in this batch or queues a fresh POINTERS signal; clearing it
            // afterwards could leave that pointer stranded with no signal queued.
            pointerWaiting.set(false)
            // The POINTERS frame carries no data: the pending pointers are drained here, and a move after this queues the signal again.
            return pointers.keys.mapNotNull { pointers.remove(it)?.let { view -> Frame("pointer", view) } }
        }
    }

    /** One queued event for a tab, with its payload. */
    class Frame(
            val event: String,
            val payload: Any,
    ) {
        companion object {
            /** Ends the tab's drain loop. */
            val CLOSED = Frame("", Unit)

            /** Signals that pending pointers are waiting in the seat. */
            val POINTERS = Frame("", Unit)
        }
    }

    /** One entry in a room's viewer list: an active tab, or someone away since the given time. */
    data class ViewerView(
            val viewer: String,
            val login: String,
            val active: Boolean = true,
            val awaySince: String? = null,
    )

    /** Someone who stepped away, kept until [Tunable.LIVE_AWAY_HOURS] have passed. */
    private data class Away(
            val login: String,
            val since: OffsetDateTime,
    )

    /** One viewer's pointer position, null when it left the room. */
    data class PointerView(
            val viewer: String,
            val login: String,
            val x: Double?,
            val y: Double?,
    )

    /** A save as told to the room: the new revision, whose edit (may be null), and the login behind it. */
    data class SavedView(
            val revision: Long,
            val viewer: String?,
            val login: String,
    )

    private val rooms = ConcurrentHashMap<Key, CopyOnWriteArrayList<Seat>>()

    /** Away viewers per room: viewer id to login and since when, swept lazily. */
    private val away = ConcurrentHashMap<Key, ConcurrentHashMap<String, Away>>()

    /** The (room, viewer) pairs already audited, so a tab reload does not audit again; a pair is forgotten once the viewer's last tab leaves the room. */
    private val audited = ConcurrentHashMap.newKeySet<Pair<Key, String>>()

    /** Opens a tab in a room and tells everyone in it the new viewer set. */
    fun join(
            key: Key,
            viewer: String,
            login: String,
    ): Seat {
        val seat = Seat(key, viewer, login)
        // A viewer coming back is no longer away.
        away[key]?.remove(viewer)
        rooms.compute(key) { _, held -> (held ?: CopyOnWriteArrayList()).apply { add(seat) } }
        present(key)
        return seat
    }

    /** Ends a tab's drain loop. */
    fun close(seat: Seat) {
        seat.frames.offer(Frame.CLOSED)
    }

    /** Leaves a room: everyone still in it is told who just left, and the seat stops counting. */
    fun leave(seat: Seat) {
        val seats = rooms[seat.key] ?: return
        seats.remove(seat)
        // Drops the room entry only if its list is still empty inside the atomic compute, so a
        // join racing this leave is not lost with a removed list.
        rooms.computeIfPresent(seat.key) { _, held -> held.ifEmpty { null } }
        // Once the viewer has no tab left here, a later return is audited again.
        if (seats.none { it.viewer == seat.viewer }) {
            // Checked against the list after this seat's removal: with two tabs of one viewer
            // open, closing the first keeps the pair audited, closing the second forgets it.
            audited.remove(seat.key to seat.viewer)
        }
        // The leaving pointer is cleared on every other tab.
        others(seat.key, seat.viewer).forEach { tellPointer(it, PointerView(seat.viewer, seat.login, null, null)) }
        present(key = seat.key)
    }

    /** Closes all of a viewer's tabs in a room and lists the viewer as away for [Tunable.LIVE_AWAY_HOURS]. Only when every such tab carries [login]. */
    fun away(
            key: Key,
            viewer: String,
            login: String,
    ) {
        val seats = rooms[key].orEmpty().filter { it.viewer == viewer }
        // A viewer with no tab here, or with any tab under another login, is left untouched, so
        // one login cannot mark another's tabs away.
        if (seats.isEmpty() || !seats.all { it.login == login }) {
            return
        }
        // Expired away entries in all rooms are swept first.
        forgetLongAway()
        // The entry is stored before the tabs are closed, so the presence frame sent below already
        // lists the viewer as away.
        away.computeIfAbsent(key) { ConcurrentHashMap() }[viewer] = Away(login, OffsetDateTime.now())
        // close only queues CLOSED; the seats stay in the room until leave is called for each.
        seats.forEach { close(it) }
        present(key)
    }

    /** The instant below which an away viewer is forgotten, [Tunable.LIVE_AWAY_HOURS] ago. */
    private fun awayCutoff(): OffsetDateTime = OffsetDateTime.now().minusHours(tuning.get(Tunable.LIVE_AWAY_HOURS).toLong())

    /** Drops every away viewer older than the cutoff in every room, and rooms left without any. */
    private fun forgetLongAway() {
        val cutoff = awayCutoff()
        // The sweep and the empty check run in one atomic compute per room, so a room whose last
        // away entry expired is removed without dropping an entry added meanwhile.
        away.keys.forEach { key -> away.computeIfPresent(key) { _, held -> held.entries.removeIf { it.value.since.isBefore(cutoff) }; held.ifEmpty { null } } }
    }

    /** Closes a viewer's tabs under [login] and drops the viewer from the away list for good. */
    fun gone(
            key: Key,
            viewer: String,
            login: String,
    ) {
        // Tabs of the same viewer under another login stay.
        rooms[key].orEmpty().filter { it.viewer == viewer && it.login == login }.forEach { close(it) }
        // Only an away entry with this login is dropped.
        val held = away[key] ?: return
        val entry = held[viewer]
        // A missing entry reads as a null login and also returns here, so no presence frame is
        // sent when nothing was dropped.
        if (entry?.login != login) {
            return
        }
        held.remove(viewer)
        away.computeIfPresent(key) { _, left -> left.ifEmpty { null } }
        present(key)
    }

    /** Who is in a room, each once, in arrival order, then who stepped away within [Tunable.LIVE_AWAY_HOURS]. */
    fun viewers(key: Key): List<ViewerView> {
        // distinct works on the whole ViewerView, so one viewer with two tabs under two logins is
        // listed twice.
        val seated = rooms[key].orEmpty().map { ViewerView(it.viewer, it.login) }.distinct()
        val cutoff = awayCutoff()
        val held = away[key] ?: return seated
        // Reading also sweeps this room's expired entries; with LIVE_AWAY_HOURS at 2, someone away
        // since 09:00 is gone from the list from 11:00.
        held.entries.removeIf { it.value.since.isBefore(cutoff) }
        away.computeIfPresent(key) { _, left -> left.ifEmpty { null } }
        // A viewer with a tab in the room is listed as present, not away.
        val here = seated.mapTo(HashSet()) { it.viewer }
        // Away entries come after the seated ones, and awaySince is the ISO-8601 text of the
        // OffsetDateTime.
        return seated + held.filterKeys { it !in here }.map { (viewer, gone) -> ViewerView(viewer, gone.login, false, gone.since.toString()) }
    }

    /** Forwards a pointer to the other tabs in its room; a sender with no tab in the room is dropped. */
    fun pointer(
            key: Key,
            viewer: String,
            login: String,
            x: Double?,
            y: Double?,
    ) {
        // Only the first of the sender's tabs is checked for the login.
        val seat = rooms[key].orEmpty().find { it.viewer == viewer } ?: return
        // The sender's tab must carry the same login.
        if (seat.login != login) {
            return
        }
        val at = PointerView(viewer, login, x, y)
        others(key, viewer).forEach { tellPointer(it, at) }
    }

    /** Whether the pair is recorded for the first time: the caller audits it then, and not again until its last tab in the room leaves. Atomic, so concurrent reloads audit once. */
    fun firstSave(
            key: Key,
            viewer: String,
    ): Boolean = audited.add(key to viewer)

    /** Fans a save out to every tab in the room as [event]. */
    fun saved(
            key: Key,
            revision: Long,
            viewer: String?,
            by: String,
            event: String = SAVED,
    ) {
        val frame = Frame(event, SavedView(revision, viewer, by))
        // offer on an unbounded LinkedBlockingQueue does not block, so a slow tab cannot hold up
        // the others; its frames just pile up until it drains.
        rooms[key].orEmpty().forEach { it.frames.offer(frame) }
    }

    /** Fans saves out to their rooms once the transaction commits, or at once when there is none. */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    fun saved(event: ItemSaved) {
        // The room learns of a save only after commit, so no tab is told of a revision that a
        // rollback undoes.
        saved(Key(event.kind, event.id), event.revision, event.viewer, event.by)
    }

    /** The tabs in a room other than [viewer]'s. */
    private fun others(
            key: Key,
            viewer: String,
    ) = rooms[key].orEmpty().filter { it.viewer != viewer }

    /** Keeps the newest pointer for the seat and queues the POINTERS signal only once until it is drained. */
    private fun tellPointer(
            seat: Seat,
            at: PointerView,
    ) {
        seat.pointers[at.viewer] = at
        // Only the caller that flips the flag from false to true queues the signal, so a burst of
        // moves costs one queued frame per tab while the map keeps just the newest position per
        // sender.
        if (seat.pointerWaiting.compareAndSet(false, true)) {
            seat.frames.offer(Frame.POINTERS)
        }
    }

    /** Sends the whole current viewer set to every tab in the room. */
    private fun present(key: Key) {
        // Built after the change it reports, so every tab gets the full current set rather than a
        // difference.
        val frame = Frame("presence", mapOf("viewers" to viewers(key)))
        rooms[key].orEmpty().forEach { it.frames.offer(frame) }
    }

    companion object {
        /** The default event name for a save. */
        const val SAVED = "saved"

        /** The allowed form of a viewer id. */
        val VIEWER = Regex("[A-Za-z0-9-]{1,64}")
    }
}

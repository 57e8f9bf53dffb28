package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.InstallationSettings
import java.util.concurrent.CopyOnWriteArrayList
import org.springframework.stereotype.Component

/** How many image draws may run at once, installation-wide. */
@Component
class DesignDrawSlots(private val settings: InstallationSettings) {

    private var taken = 0

    /** Claim a slot. Nonblocking: the caller decides whether to wait or refuse. */
    @Synchronized
    fun take(): Boolean {
        // The limit is read again on every call, so a lowered setting only blocks new claims, and
        // the count may sit above it until draws finish.
        if (taken >= settings.imageDrawsAtOnce()) return false
        taken += 1
        return true
    }

    @Synchronized
    fun giveBack() {
        // Guarding at zero keeps an extra giveBack from driving the count negative, which would
        // let more draws through than the limit allows.
        if (taken > 0) taken -= 1
    }

    // Callbacks to run when a slot frees up. Every freed slot notifies every registered callback.
    private val waiting = CopyOnWriteArrayList<() -> Unit>()

    /** Give back a slot and notify every registered callback; a failing callback doesn't stop the rest. */
    fun release() {
        giveBack()
        // The callbacks run outside the lock, after the count has already dropped, so a callback
        // that calls take can claim the freed slot. The list is copy-on-write, so registering
        // during iteration is allowed, and the new callback is not run in this pass. runCatching
        // swallows each failure so that one bad callback cannot starve the others.
        waiting.forEach { runCatching { it() } }
    }

    /** Register a callback to notify when a slot frees up. */
    fun whenFreed(dispatch: () -> Unit) {
        waiting.add(dispatch)
    }

    /** How many draws are running right now. */
    @Synchronized
    fun inUse(): Int = taken
}

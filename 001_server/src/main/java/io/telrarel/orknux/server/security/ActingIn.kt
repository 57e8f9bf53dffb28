package io.telrarel.orknux.server.security

/**
 * The workspace and actor that work on the current thread acts for, when no HTTP request
 * sets them. [run] holds both for the length of its block and restores what was held before.
 * Both read null when nothing is held.
 */
object ActingIn {
    private val held = ThreadLocal<Pair<Long, String?>?>()

    fun <T> run(workspaceId: Long, actor: String?, block: () -> T): T {
        // Captured before the set so a nested run can put back the enclosing workspace and actor.
        val before = held.get()
        held.set(workspaceId to actor)
        try {
            return block()
        } finally {
            // Restoring the outer pair lets nested calls unwind correctly; removing it when
            // nothing was held keeps pooled threads from carrying stale values.
            if (before == null) held.remove() else held.set(before)
        }
    }

    fun workspace(): Long? = held.get()?.first

    fun actor(): String? = held.get()?.second
}

package io.telrarel.orknux.shell

/**
 * The modes a session is driven in: the order they turn in as the toggle is pressed, and what each
 * of them means to the server.
 */
object Modes {
    const val AUTO = "auto"
    const val ASK = "ask"
    const val PLAN = "plan"

    /** The order they turn in. */
    val ALL = listOf(AUTO, ASK, PLAN)

    /** The mode after this one; a mode not in the list counts as the first. */
    fun next(mode: String): String {
        val at = ALL.indexOf(mode)
        // After plan, at index 2, comes (2+1)%3 = 0, which is auto. An unknown mode counts as
        // index 0, so it moves to ask.
        return ALL[((if (at < 0) 0 else at) + 1) % ALL.size]
    }

    /** The server's name for a mode: `PLAN` for plan, `DEFAULT` for every other. */
    fun serverMode(mode: String): String = if (mode == PLAN) "PLAN" else "DEFAULT"

    /** The approval setting for a mode: `auto` for auto, `ask` for every other. */
    fun approvalOf(mode: String): String = if (mode == AUTO) "auto" else "ask"
}

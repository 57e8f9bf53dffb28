package io.telrarel.orknux.server.research

/**
 * What happened while an agent was researching. Only the first [most] lines are kept; any beyond
 * that are counted and reported as a single closing line.
 */
class ResearchLog(
    private val most: Int,
) {
    private val held = mutableListOf<String>()
    /**
     * Counts lines refused once the cap is full; lines() turns it into one closing note.
     */
    private var left = 0

    /** The kept lines, plus a note on how many were dropped if any were. */
    fun lines(): List<String> =
        when (left) {
            // Copies, so callers never see later additions.
            0 -> held.toList()
            else ->
                held +
                    "info $left more ${if (left == 1) "line was" else "lines were"} not kept: " +
                    "this installation keeps $most a step"
        }

    fun info(line: String) = add("info $line")

    fun warn(line: String) = add("warn $line")

    private fun add(line: String) {
        when {
            // A cap of zero or below keeps and counts nothing, so NONE never reports dropped
            // lines.
            most <= 0 -> Unit
            held.size < most -> held += line
            else -> left++
        }
    }

    companion object {
        /** Keeps nothing. */
        val NONE = ResearchLog(0)
    }
}

package io.telrarel.orknux.server.design

import kotlin.math.ceil

/** How a note's text is laid out. */
object WireframeNotes {
    /** The note's type size. */
    const val TYPE = 13.0
    /** The note's padding to each side. */
    const val PADDING = 10
    /** The note's line advance, as a share of its type size. */
    const val LINE = 1.4
    /** The width of a character, as a share of its type size. */
    const val CHARACTER = 0.6

    /**
     * The height a note needs to hold its text at the width it is set within. A blank note needs no height at all.
     */
    fun heightFor(text: String?, width: Int): Int {
        if (text.isNullOrBlank()) return 0
        // Example: width 200 gives (200 - 20) / 7.8, which is about 23 characters per line; a
        // narrow note still gets at least one.
        val perLine = ((width - 2 * PADDING) / (CHARACTER * TYPE)).toInt().coerceAtLeast(1)
        val lines = text.split('\n').sumOf { linesOf(it, perLine) }
        // Example: 3 lines give 3 * 13 * 1.4 + 20 + 2 = 76.6, rounded up to 77; the extra 2 is
        // added on top of the padding.
        return ceil(lines * TYPE * LINE + 2 * PADDING + 2).toInt()
    }

    /** How many lines a paragraph breaks into once its words wrap, a word too long for a line running on to the next. */
    private fun linesOf(paragraph: String, perLine: Int): Int {
        // A blank paragraph, such as one from two line breaks in a row, still takes one line.
        if (paragraph.isBlank()) return 1
        var lines = 1
        var used = 0
        for (word in paragraph.trim().split(Regex("\\s+"))) {
            val length = word.length
            when {
                used == 0 -> {
                    // A word longer than perLine spills over: with perLine 10, a 25-character word
                    // adds 2 lines and leaves 5 characters used.
                    lines += (length - 1) / perLine
                    used = (length - 1) % perLine + 1
                }
                // The 1 counts the space before the word.
                used + 1 + length <= perLine -> used += 1 + length
                else -> {
                    lines += 1 + (length - 1) / perLine
                    used = (length - 1) % perLine + 1
                }
            }
        }
        return lines
    }
}

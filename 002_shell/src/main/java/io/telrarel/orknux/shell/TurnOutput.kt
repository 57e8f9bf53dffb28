package io.telrarel.orknux.shell

/**
 * How a turn is shown: the surface a turn's output is driven through.
 *
 * Lines are printed whole; blocks are addressed by [key] so a later call can repaint
 * them in place, and [thinking] carries the model's latest thinking.
 */
internal interface TurnOutput {
    /** A settled, permanent line. */
    fun line(text: String)

    /** Create-or-repaint the block named [key]. */
    fun phase(key: String, text: String)

    /** The latest thinking; surfaces without a place for it ignore it. */
    fun thinking(text: String?) {}

    /**
     * One answer in both renderings, folded and full. The default prints the folded lines.
     */
    fun lines(folded: List<String>, full: List<String>) = folded.forEach { line(it) }

    /** The width, in columns, that layout resolves against. */
    fun width(): Int = 100
}

package io.telrarel.orknux.shell

/**
 * Turns a Markdown answer into plain text for reading aloud.
 *
 * Not exhaustive Markdown: what reads badly is removed and the words are kept.
 */
internal object Speakable {

    /** Drops fenced code blocks, leaving a line break in their place, and
     * strips the remaining formatting. */
    fun of(markdown: String): String =
        markdown
            .replace(FENCE, "\n")
            // links keep their text, not the address under them
            .replace(LINK) { it.groupValues[1] }
            .replace(INLINE_CODE) { it.groupValues[1] }
            // the words stay, the emphasis is gone
            .replace(EMPHASIS) { it.groupValues[2] }
            .replace(HEADING, "")
            .replace(BULLET, "")
            .replace(QUOTE, "")
            .replace(TABLE_RULE, "")
            .replace(BARE_URL, "a link")
            .replace("|", " ")

    // A fence without its partner runs to the end of the answer.
    private val FENCE = Regex("```[^\\n]*\\n[\\s\\S]*?(```|$)")
    /**
     * The optional leading ! makes images read as their alt text.
     */
    private val LINK = Regex("!?\\[([^\\]]*)]\\([^)]*\\)")
    private val INLINE_CODE = Regex("`([^`]*)`")

    // The closing mark has to repeat the opening one, and neither may sit next
    // to whitespace on the inner side.
    private val EMPHASIS = Regex("(\\*\\*|__|\\*|_|~~)(?=\\S)(.+?)(?<=\\S)\\1")
    private val HEADING = Regex("(?m)^\\s{0,3}#{1,6}\\s+")
    private val BULLET = Regex("(?m)^\\s*([-*+]|\\d+[.)])\\s+")
    private val QUOTE = Regex("(?m)^\\s*>\\s?")
    /**
     * Only rules of three or more dashes go, so a hyphen inside a row is kept.
     */
    private val TABLE_RULE = Regex("(?m)^\\s*\\|?\\s*:?-{3,}.*$")
    /**
     * Runs after the link rule, so only addresses not already inside a link are replaced.
     */
    private val BARE_URL = Regex("https?://\\S+")
}

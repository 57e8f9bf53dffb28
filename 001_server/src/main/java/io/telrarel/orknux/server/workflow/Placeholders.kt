package io.telrarel.orknux.server.workflow

/**
 * Placeholders in a workflow's text, and the filling of them.
 *
 * Names may be dotted paths, like `action.value`.
 */
object Placeholders {

    /**
     * Each distinct name once, in order of first appearance; for "{{a}} {{ a }}" this gives ["a"].
     */
    fun fieldsIn(text: String): List<String> =
        PLACEHOLDER.findAll(text).map { it.groupValues[1] }.distinct().toList()

    /** Whether the text opens any placeholder. */
    fun mentions(text: String): Boolean = text.contains("{{")

    /**
     * Every `{{` opening that doesn't form a well-formed placeholder.
     */
    fun malformedIn(text: String): List<String> =
        OPENED.findAll(text).map { it.value }.filter { !PLACEHOLDER.matches(it) }.toList()

    /**
     * Fills every placeholder in the text, replacing `{{name}}` with the value given for `name`.
     */
    fun filled(text: String, valueOf: (String) -> String): String {
        // Text with no "{{" is returned as is, without running the pattern.
        if (!mentions(text)) return text
        // Openings that don't match the pattern are left in the text unchanged.
        return PLACEHOLDER.replace(text) { valueOf(it.groupValues[1]) }
    }

    /** `name` or `name.path`, with optional spaces inside the braces. */
    private val PLACEHOLDER = Regex("\\{\\{\\s*([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)*)\\s*\\}\\}")

    /**
     * Matches from "{{" up to the first "}", taking a closing "}}" when present; for "{{a b}}"
     * this yields the whole token, which then fails PLACEHOLDER.
     */
    private val OPENED = Regex("\\{\\{[^}]*(\\}\\})?")
}

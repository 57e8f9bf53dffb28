package io.telrarel.orknux.shell

/**
 * The keyboard, by feature.
 *
 * Configuration is pure data: [code] turns a spec like "ctrl+o" into the byte the
 * terminal reports, so this whole surface tests without a terminal.
 */
object Keys {

    /**
     * One rebindable action: its name, its default spec, and what it does.
     */
    data class Action(val name: String, val default: String, val what: String)

    /**
     * Names here are the keys looked up in the chosen map by specFor.
     */
    val ACTIONS = listOf(
        Action("details", "ctrl+o", "expand thoughts and tool calls, and fold them again"),
        Action("sessions", "ctrl+t", "this chat's sessions - its own and its agents'"),
        Action("send-now", "ctrl+s", "while the agent works, send what you typed into the turn now"),
    )

    /**
     * Ctrl letters no action may ever take.
     */
    private val RESERVED = setOf('c', 'd', 'h', 'i', 'j', 'l', 'm', 'q', 'u', 'z')

    /**
     * The terminal byte of a ctrl+<letter> spec - 1 through 26 - or null when the spec does not
     * parse or names a reserved code.
     */
    fun code(spec: String): Int? {
        /**
         * Trimmed and lower-cased first, so " Ctrl+O " parses like "ctrl+o"; anything beyond one
         * letter fails the whole match.
         */
        val match = Regex("ctrl\\+([a-z])").matchEntire(spec.trim().lowercase()) ?: return null
        val letter = match.groupValues[1].single()
        if (letter in RESERVED) return null
        /**
         * Ctrl+letter is the letter's alphabet position: 'o' gives 15, 'a' gives 1.
         */
        return letter - 'a' + 1
    }

    /**
     * The inverse of [code] for ctrl strokes - "ctrl+o" for 15 - or null for anything else.
     */
    fun specOf(code: Int): String? = if (code in 1..26) "ctrl+${('a' + code - 1)}" else null

    /**
     * A spec as shown to the operator: each '+'-separated part with its first letter upper-cased.
     */
    fun label(spec: String): String = spec.split('+').joinToString("+") { part ->
        part.replaceFirstChar { it.uppercase() }
    }

    /**
     * The spec an action acts on: the configured one when it parses into a real code, the
     * default otherwise. A hand-edited config naming a reserved or nonsense key can never leave
     * the action silently dead.
     */
    fun specFor(action: String, chosen: Map<String, String>): String {
        // Throws when the name is not in ACTIONS, so callers pass only listed action names.
        val entry = ACTIONS.first { it.name == action }
        val spec = chosen[action] ?: return entry.default
        // A configured spec that fails to parse or names a reserved letter falls back to the
        // default instead of being kept.
        return if (code(spec) != null) spec else entry.default
    }
}

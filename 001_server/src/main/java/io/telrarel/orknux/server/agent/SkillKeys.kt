package io.telrarel.orknux.server.agent

/**
 * Skill ids.
 */
object SkillKeys {

    /** Letters, underscores and hyphens, and no more. */
    val RULE = Regex("[A-Za-z_-]+")

    /** The longest id a skill may have. */
    const val KEY_LENGTH = 120

    /** Whether [key] is one a skill may be filed under. */
    fun usable(key: String): Boolean =
        key.length in 1..KEY_LENGTH && RULE.matches(key)

    /**
     * The id a skill called [name] gets by default: every run of characters
     * outside [RULE] becomes a hyphen, the result is lowercased, cut to
     * [KEY_LENGTH] and stripped of leading and trailing hyphens. A name that
     * leaves nothing behind gets "skill".
     */
    fun derive(name: String): String {
        // Order matters here. For example, "  My Skill!  " trims to "My Skill!", becomes
        // "My-Skill-", then "My-Skill", then "my-skill".
        val cleaned = UNWANTED.replace(name.trim(), "-").trim('-').lowercase()
        // Hyphens are trimmed again after the cut, because cutting at KEY_LENGTH can leave a
        // hyphen at the end.
        return cleaned.take(KEY_LENGTH).trim('-').ifEmpty { "skill" }
    }

    /**
     * Whether two ids name the same skill, ignoring case and everything
     * that isn't a letter.
     */
    fun same(one: String, other: String) = bare(one).isNotEmpty() && bare(one) == bare(other)

    /**
     * [key] lowercased, with everything but the letters a to z removed.
     */
    fun bare(key: String) = key.trim().lowercase().replace(NOT_A_LETTER, "")

    /**
     * [wanted] if [taken] doesn't claim it, otherwise the first of
     * [wanted] with a suffix "-b" to "-z" that is still free.
     *
     * @throws SkillKeyTakenException if all of them are taken.
     */
    fun free(wanted: String, taken: (String) -> Boolean): String {
        // The id itself is returned untouched when free, so no suffix is added needlessly.
        if (!taken(wanted)) return wanted
        ('b'..'z').forEach { suffix ->
            val candidate = wanted.take(KEY_LENGTH - 2) + "-$suffix"
            // With "deploy" taken, this gives "deploy-b", then "deploy-c", up to 24 tries.
            if (!taken(candidate)) return candidate
        }
        // The error reports the wanted id, not the last suffixed candidate.
        throw SkillKeyTakenException(wanted)
    }

    private val UNWANTED = Regex("[^A-Za-z_-]+")
    /**
     * This runs after lowercasing, so uppercase letters survive, while hyphens, underscores and
     * digits are dropped.
     */
    private val NOT_A_LETTER = Regex("[^a-z]")
}

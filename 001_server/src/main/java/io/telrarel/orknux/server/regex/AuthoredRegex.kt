package io.telrarel.orknux.server.regex

/**
 * Limits for running a pattern an operator wrote: how long the pattern may be,
 * and how long a match may take.
 *
 * All matching operations run against a [Deadlined] view of the text that throws
 * a [RegexTooSlowException] once its deadline has passed.
 */
object AuthoredRegex {

    /**
     * The longest pattern accepted.
     */
    const val MAX_PATTERN = 500

    /** What is wrong with [pattern], in words an operator acts on - or null when nothing is. */
    fun tooLong(pattern: String): String? {
        // Exactly MAX_PATTERN characters is still accepted.
        if (pattern.length <= MAX_PATTERN) return null
        return "A regular expression may be at most $MAX_PATTERN characters, and that one is ${pattern.length}."
    }

    /**
     * The instant, in [System.nanoTime] terms, a budget of [seconds] from now runs out.
     */
    fun deadlineIn(seconds: Int): Long = System.nanoTime() + seconds * NANOS_PER_SECOND

    /**
     * [text], as a view that checks the clock every [Deadlined.EVERY] characters read
     * and throws a [RegexTooSlowException] once [deadline] has passed.
     */
    fun bounded(text: CharSequence, deadline: Long, seconds: Int): CharSequence =
        Deadlined(text, deadline, seconds)

    /**
     * Each call starts its own budget of seconds, so separate calls do not share one deadline.
     */
    fun find(regex: Regex, text: CharSequence, seconds: Int): MatchResult? =
        regex.find(bounded(text, deadlineIn(seconds), seconds))

    fun containsMatchIn(regex: Regex, text: CharSequence, seconds: Int): Boolean =
        regex.containsMatchIn(bounded(text, deadlineIn(seconds), seconds))

    fun matches(regex: Regex, text: CharSequence, seconds: Int): Boolean =
        regex.matches(bounded(text, deadlineIn(seconds), seconds))

    /**
     * The Long keeps seconds times this from overflowing Int; 3 seconds gives 3,000,000,000.
     */
    private const val NANOS_PER_SECOND = 1_000_000_000L
}

package io.telrarel.orknux.shell

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Decides whether a command runs, is asked about or is refused. The user's rules win over the
 * agent's own dangerous flag, which is only consulted after them.
 */
class CommandPolicy(rules: CommandRules) {

    // Compiled once; patterns that do not compile are skipped rather than fatal and reported
    // through [problems].
    private val broken = mutableListOf<String>()
    /**
     * [broken] must be declared above these three, because compile() appends to it while the
     * properties are initialised in order.
     */
    private val deny = compile("deny", rules.deny)
    private val ask = compile("ask", rules.ask)
    private val allow = compile("allow", rules.allow)

    /** The patterns that would not compile. */
    val problems: List<String> get() = broken.toList()

    private fun compile(list: String, patterns: List<String>): List<Pair<String, Pattern>> =
        patterns.mapIndexedNotNull { i, s ->
            try { s to Pattern.compile(s) } catch (bad: PatternSyntaxException) {
                broken += "commands.$list[$i] \"$s\" is not a regular expression (${bad.description}); it is skipped."
                null
            }
        }

    fun decide(command: String, dangerous: Boolean, mode: String): Decision {
        // Deny is checked first and unconditionally, then ask, then the mode, then allow.
        deny.firstOrNull { it.second.matcher(command).find() }?.let {
            return Decision(Verdict.DENY, "Your rules forbid this command.", it.first)
        }
        ask.firstOrNull { it.second.matcher(command).find() }?.let {
            return Decision(Verdict.ASK, "It matches your ask rule ${it.first}", it.first)
        }
        // Ask mode is checked before allow, so allow rules never skip the question in that mode.
        // Deny and ask rules still come first and name their own rule.
        if (Modes.approvalOf(mode) == "ask") return Decision(Verdict.ASK, "Every command is asked about in $mode mode.")
        allow.firstOrNull { it.second.matcher(command).find() }?.let {
            return Decision(Verdict.RUN, "Your allow rule ${it.first}", it.first)
        }
        // Elevation and the dangerous flag are checked only after allow, so a matching allow rule
        // runs even sudo without asking.
        if (elevates(command)) return Decision(Verdict.ASK, "It runs with elevated rights.")
        if (dangerous) return Decision(Verdict.ASK, "The agent marked it dangerous.")
        return Decision(Verdict.RUN, "Nothing asks about it.")
    }

    companion object {
        // sudo and its kin at the start of a command or after a separator; such commands are
        // always asked about unless an allow rule matches them.
        private val ELEVATION = Regex(
            """(^|[;&|\n(]|&&|\|\||\$\()\s*(sudo|su|doas|runas|pkexec)(\s|$)""",
            RegexOption.IGNORE_CASE,
        )
        private val RUN_AS = Regex("""(?i)-Verb\s+RunAs\b""")

        fun elevates(command: String): Boolean =
            ELEVATION.containsMatchIn(command) || RUN_AS.containsMatchIn(command)

        /** A rule derived from the command rather than written out by hand. */
        fun proposePattern(command: String): String {
            val words = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A blank command gives a rule that matches only the empty string.
            if (words.isEmpty()) return "^$"
            // A word shaped like a command is a subcommand: `git push` is worth more than
            // `git`, which would put every git command behind one rule.
            val sub = words.getOrNull(1)?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_.:-]*")) }
            val last = sub ?: words[0]
            // A word ending in a word character takes \b. Any other ending takes a lookahead,
            // since \b after "+" would need a word character next. For example, "git push origin"
            // gives ^git\s+push\b, and "g++ a.c" (no subcommand) gives ^g\+\+(?=\s|$).
            val tail = if (last.last().isLetterOrDigit() || last.last() == '_') "\\b" else "(?=\\s|$)"
            return if (sub != null) {
                "^${escape(words[0])}\\s+${escape(sub)}$tail"
            } else {
                "^${escape(words[0])}$tail"
            }
        }

        fun escape(s: String): String = buildString {
            for (c in s) {
                // This escapes only regex metacharacters. Characters such as "-" and "/" stay
                // literal outside a character class.
                if (c in """\.[]{}()*+?^${'$'}|""") append('\\')
                append(c)
            }
        }
    }
}

package io.telrarel.orknux.shell

/**
 * The rules the command policy enforces.
 *
 * Without explicit rules, commands that destroy work or affect the whole machine are still
 * asked about through [DEFAULT_ASK].
 */
data class CommandRules(
    val allow: List<String> = emptyList(),
    val ask: List<String> = DEFAULT_ASK,
    val deny: List<String> = emptyList(),
) {
    /**
     * Every pattern is used with find(), so it may match anywhere in the command. Passing any ask
     * list replaces these defaults entirely rather than adding to them.
     */
    companion object {
        // Deliberately short, and not a sandbox.
        val DEFAULT_ASK: List<String> = listOf(
            // Recursive and forced rm, with the two flags in either order.
            "\\brm\\s+-[a-zA-Z]*r[a-zA-Z]*f",
            "\\brm\\s+-[a-zA-Z]*f[a-zA-Z]*r",
            "\\bmkfs(\\.\\w+)?\\b",
            "\\bdd\\s+.*\\bof=/dev/",
            "\\bdd\\s+if=",
            ">\\s*/dev/(sd|nvme|hd|vd)",
            "\\bshutdown\\b|\\breboot\\b|\\bpoweroff\\b|\\bhalt\\b",
            "\\bgit\\s+push\\b.*--force|\\bgit\\s+push\\b.*\\s-f\\b",
            "\\bgit\\s+reset\\s+--hard\\b",
            "\\bchmod\\s+-R\\b|\\bchown\\s+-R\\b",
            "(?i)\\bRemove-Item\\b.*-Recurse",
            "(?i)\\bFormat-Volume\\b|\\bClear-Disk\\b",
            "(?i)\\brd\\s+/s\\b|\\brmdir\\s+/s\\b|\\bdel\\s+/s\\b",
        )
    }
}

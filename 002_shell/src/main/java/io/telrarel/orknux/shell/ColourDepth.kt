package io.telrarel.orknux.shell

/**
 * How much colour the attached terminal will accept, judged from the environment.
 */
enum class ColourDepth {
    TRUE,

    /** What a terminal that never said it supports true colour gets. */
    INDEXED,

    /** `NO_COLOR`, or a dumb terminal. Plain text only. */
    NONE,
    ;

    companion object {
        /**
         * NO_COLOR wins whenever the variable is present, even if empty. TERM=dumb is checked
         * before COLORTERM, so a dumb terminal stays NONE even when COLORTERM claims true colour.
         */
        fun detect(env: Map<String, String> = System.getenv()): ColourDepth = when {
            env.containsKey("NO_COLOR") -> NONE
            env["TERM"] == "dumb" -> NONE
            env["COLORTERM"]?.lowercase()?.let { it == "truecolor" || it == "24bit" } == true -> TRUE
            // Set by Windows Terminal, which does not announce true colour through COLORTERM.
            "WT_SESSION" in env -> TRUE
            else -> INDEXED
        }
    }
}

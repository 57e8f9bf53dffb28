package io.telrarel.orknux.shell

/** How signing in asks the person things, so the same steps work on a terminal and on plain streams. */
interface Prompter {
    /** An answer, [default] when nothing is typed, or null when the person left. */
    fun ask(prompt: String, default: String?): String?

    /** An answer that is not shown as it is typed, or null when the person left. */
    fun secret(prompt: String): String?

    fun say(text: String)
}

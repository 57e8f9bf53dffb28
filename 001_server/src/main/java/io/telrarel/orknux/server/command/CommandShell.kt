package io.telrarel.orknux.server.command

/**
 * The shells a command can be run in, each under the tags a code block's
 * language may carry: ` ```bash `, ` ```dos ` and ` ```ps1 ` each map to one
 * of them.
 */
enum class CommandShell(val languages: Set<String>) {
    POWERSHELL(setOf("powershell", "ps1", "ps", "pwsh")),
    CMD(setOf("cmd", "bat", "batch", "dos")),
    POSIX(setOf("sh", "bash", "zsh", "shell", "console")),
    ;

    companion object {
        /** The shell a language tag means, `null` when no shell carries that tag. */
        fun of(language: String): CommandShell? {
            // Tags are matched after trimming and lowercasing, so " Bash " finds POSIX.
            val said = language.trim().lowercase()
            // Each tag belongs to one shell only; a tag added to two sets would always resolve to
            // the one declared first.
            return entries.firstOrNull { said in it.languages }
        }
    }
}

package io.telrarel.orknux.server.workspace

/**
 * Takes what plainly is a credential out of text bound for the audit trail or an agent's eyes:
 * bearer and access tokens, API keys, `password=` style assignments and private keys.
 */
object AuditRedaction {

    const val MARK = "[secret]"

    /**
     * Each match is replaced whole. The private key pattern is lazy, so two keys in one text are
     * masked separately and the text between them is kept.
     */
    private val OBVIOUS = listOf(
        Regex("""-----BEGIN [A-Z ]*PRIVATE KEY-----[\s\S]*?-----END [A-Z ]*PRIVATE KEY-----"""),
        Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}"""),
        Regex("""\borkxc?_[A-Za-z0-9_-]{8,}"""),
        Regex("""\b(sk|pk|rk)-[A-Za-z0-9_-]{16,}"""),
        Regex("""\bgh[pousr]_[A-Za-z0-9]{20,}"""),
        Regex("""\bAKIA[0-9A-Z]{16}\b"""),
    )

    /** `name=value` and `name: value` where the name says it holds a secret. */
    private val ASSIGNED =
        Regex("""(?i)\b([A-Za-z0-9_.-]*(password|passwd|secret|token|api[_-]?key|apikey)[A-Za-z0-9_.-]*)(\s*[=:]\s*)("[^"]*"|'[^']*'|\S+)""")

    /** Command-line flags that take a secret as their next word. */
    private val FLAG = Regex("""(?i)(--?(password|passwd|secret|token|api-key|apikey)(=|\s+))("[^"]*"|'[^']*'|\S+)""")

    /** [text] with the obvious credentials masked. */
    fun redactObvious(text: String): String {
        var out = text
        // Each pattern runs on what the one before left, so later passes see earlier marks rather
        // than the credential.
        OBVIOUS.forEach { pattern -> out = pattern.replace(out, MARK) }
        // Keeps the name and separator and masks only the value: `db_password = "x y"` becomes
        // `db_password = [secret]`.
        out = ASSIGNED.replace(out) { "${it.groupValues[1]}${it.groupValues[3]}$MARK" }
        return out
    }

    /** A command line as it may be kept: its secret flags and obvious credentials masked. */
    fun redact(command: String): String =
        redactObvious(FLAG.replace(command) { "${it.groupValues[1]}$MARK" })
}

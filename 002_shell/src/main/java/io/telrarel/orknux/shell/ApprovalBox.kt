package io.telrarel.orknux.shell

/** Renders an approval prompt into a bordered box. */
object ApprovalBox {
    /**
     * The box, top to bottom: the command in full, where it would run, why the agent wants it run,
     * and - when it flagged it - that the agent marked it dangerous.
     */
    fun lines(theme: Theme, request: RunRequest, decision: Decision, directory: String, width: Int): List<String> {
        // Four columns go to the side borders and their spaces; the inner width stays between 30
        // and 110 even for very narrow or wide terminals, so a width of 20 still gives 30.
        val inner = (width - 4).coerceIn(30, 110)
        val border: (String) -> String = { theme.accent(it) }
        val out = ArrayList<String>()

        // One bordered line, padded to the inner width by its visible length.
        fun row(content: String) {
            // Padding counts visible length, so styling codes added by the theme don't shorten the
            // row; overlong content is not cut here.
            val pad = (inner - visibleLength(content)).coerceAtLeast(0)
            out += border("│ ") + content + " ".repeat(pad) + border(" │")
        }

        val title = " Run a command on this computer? "
        // The top rule fills what the title leaves, so it lines up with the bottom border's inner
        // + 2 dashes.
        out += border("╭─") + theme.bold(title) + border("─".repeat((inner - title.length).coerceAtLeast(0)) + "─╮")

        row("")
        // Two columns go to the "$ " prompt or its indent, keeping continuation lines aligned
        // under the command.
        wrap(request.command, inner - 2).forEachIndexed { i, part ->
            row((if (i == 0) theme.bold("$ ") else "  ") + theme.text(part))
        }
        row("")
        row(theme.muted("in ") + clip(directory, inner - 3))

        request.reason?.takeIf { it.isNotBlank() }?.let { reason ->
            wrap(reason, inner - 5).forEachIndexed { i, part ->
                row(theme.muted(if (i == 0) "why " else "    ") + part)
            }
        }

        if (request.dangerous) {
            row(theme.danger("▲ dangerous") + theme.muted(" - the agent marked this command dangerous"))
        }
        // Why the decision asked for approval.
        row(theme.muted(clip(decision.why, inner)))
        out += border("╰" + "─".repeat(inner + 2) + "╯")
        return out
    }

    /** The choice line, with the selected choice highlighted. */
    fun choices(theme: Theme, selected: ApprovalChoice): String =
        "  " + ApprovalChoice.entries.joinToString("   ") { choice ->
            val label = "${choice.label} (${choice.key})"
            if (choice == selected) theme.bold(theme.accent("› $label")) else theme.muted("  $label")
        } + theme.muted("   ←/→ Enter · Esc declines")

    /** Breaks [text] into lines of at most [width] (at least 10) characters, keeping empty lines. */
    fun wrap(text: String, width: Int): List<String> {
        // A floor of 10 keeps chunked from getting a zero or negative size on tiny widths.
        val w = width.coerceAtLeast(10)
        return text.lines().flatMap { line ->
            when {
                // Blank lines survive as empty rows instead of vanishing in chunked.
                line.isEmpty() -> listOf("")
                else -> line.chunked(w)
            }
        }
    }

    /** The end of [text] that fits - a directory's tail is the part worth seeing. */
    private fun clip(text: String, width: Int): String =
        if (text.length <= width) text else "…" + text.takeLast(width - 1)
}

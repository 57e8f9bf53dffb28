package io.telrarel.orknux.shell

import java.util.concurrent.CompletableFuture
import org.jline.utils.Status

class Interactive(
    private val theme: Theme,
) {
    private var status: Status? = null

    /** The phase the shell is in. */
    private enum class Phase {
        READING,
        TURN,
        OTHER,
    }

    /** A decision waiting on the user. */
    private class Pending(
        val request: RunRequest,
        val decision: Decision,
        val answer: CompletableFuture<Approval> = CompletableFuture(),
    )

    companion object {
        val WHILE_WORKING: Set<String> = emptySet()

        /** The release-notes lines: the markdown body rendered for the terminal, indented by two
         * spaces, and clamped to [most] lines (pointing at the changelog beyond it). Empty when
         * there are no notes to show. */
        fun releaseNotes(
            theme: Theme,
            markdown: String?,
            width: Int,
            most: Int = 40,
        ): List<String> {
            if (markdown.isNullOrBlank()) return emptyList()
            val rendered = Markdown(theme, width = { width }).render(markdown.trim()).removeSuffix("\n")
            // Blank lines only for spacing: keep each run (a gap after a paragraph or heading)
            // as a single one, and never an opening one.
            val lines = mutableListOf<String>()
            for (line in rendered.split('\n')) {
                if (line.isBlank()) {
                    if (lines.lastOrNull()?.isNotBlank() == true) lines.add(line)
                } else {
                    lines.add(line)
                }
            }
            if (lines.size <= most) return lines.map { "  $it" }
            // Cut on the last paragraph break within the limit, if there is one.
            val breakAt = lines.subList(0, most).indexOfLast { it.isBlank() }.takeIf { it > 0 } ?: most
            val note = theme.muted("  …and more: https://project.example/blob/main/CHANGELOG.md")
            // The output may run two lines past the kept ones: a blank spacer, then the note.
            return lines.subList(0, breakAt).map { "  $it" } + listOf("", note)
        }

        fun size(bytes: Long): String =
            when {
                // 1_048_576 is 1024 × 1024, so 1_572_864 bytes gives "1.5 MB". The decimal mark
                // follows the default locale.
                bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
                // Integer division truncates: 1536 bytes shows as "1 KB".
                bytes >= 1024 -> "${bytes / 1024} KB"
                else -> "${bytes} B"
            }
    }

    /** An entry in a listing: its label, agent, description, status, token count, and the
     *  action that shows it. */
    private data class Listed(
        val label: String,
        val agent: String,
        val about: String,
        val status: String,
        val tokens: String,
        val show: () -> Unit,
    )

    /** A session a lookup resolved to, its kind, and its chat if any. */
    private data class Found(
        val session: Subagent,
        val kind: String,
        val chat: String? = null,
    )
}

/*
 * Turns the text before the cursor into completion candidates. It splits the text into words, then
 * picks a candidate set from the first word and the position of the last word: command names,
 * agents, arguments for a slash command, or skills after the marker. Only candidates whose value
 * starts with the last word, ignoring case, are returned. Slash command arguments are chosen by
 * command name, goal clauses have their own method, and every list comes from the injected
 * sources.
 */
package io.telrarel.orknux.shell

/**
 * Completes what the user is typing: slash commands, their arguments, agent
 * names after `@` and skills after the marker.
 */
class Completions(private val sources: CompletionSources) {

    fun complete(beforeCursor: String): List<Completion> {
        val words = words(beforeCursor)
        // `words` always returns at least one element, even for an empty line, so `last` and
        // `first` cannot throw. After a trailing space the last word is empty.
        val word = words.last()
        val index = words.size - 1
        val first = words.first()

        val candidates: List<Completion> = when {
            // Skills whose names match a built-in command, ignoring case, are left out so that the
            // command is not listed twice.
            index == 0 && first.startsWith("/") ->
                SlashCommands.ALL.map { Completion("/${it.name}", it.summary) } +
                    sources.skills().filter { key ->
                        SlashCommands.ALL.none { it.name.equals(key, ignoreCase = true) }
                    }.map { Completion("/$it", "skill") }

            index == 0 && first.startsWith("@") ->
                sources.agents().map { Completion("@$it") }

            // Past the first word of a slash command, the lowercased name picks the argument list.
            // An unknown command gives nothing.
            first.startsWith("/") -> arguments(first.removePrefix("/").lowercase(), words, index, word)

            else -> {
                val marker = sources.marker()
                if (marker != null && word.startsWith(marker)) {
                    sources.skills().map { Completion(marker + it) }
                } else {
                    emptyList()
                }
            }
        }
        // An empty current word, as after a trailing space, lets every candidate through.
        return candidates.filter { it.value.startsWith(word, ignoreCase = true) }
    }

    private fun arguments(command: String, words: List<String>, index: Int, word: String): List<Completion> =
        when (command) {
            "thinking" ->
                if (index == 1) Config.THINKING.map { Completion(it) } else emptyList()
            "effort" ->
                if (index == 1) (sources.efforts() + "default").map { Completion(it) } else emptyList()
            "mode" ->
                if (index == 1) Modes.ALL.map { Completion(it) } else emptyList()
            "resume" ->
                sources.chats().map { Completion(it) }
            "attach" ->
                sources.files(word).map { Completion(it, complete = !it.endsWith("/") && !it.endsWith("\\")) }
            "detach" ->
                if (index == 1) {
                    ((1..sources.attachments()).map { it.toString() } + "all").map { Completion(it) }
                } else emptyList()
            "review" -> {
                // Words already typed before the current one are dropped, so `--fix` and each ref
                // are offered at most once per line.
                val refs = (listOf("--fix") + sources.refs())
                    .filter { it !in words.dropLast(1) }
                    .map { Completion(it) }
                // Paths are offered only once the word looks like one.
                val files = if (word.startsWith(".") || word.contains('/')) {
                    sources.files(word).map { Completion(it, complete = false) }
                } else {
                    emptyList()
                }
                refs + files
            }
            "goal" -> goal(words, index)
            "open" ->
                if (index == 1) (1..sources.links()).map { Completion(it.toString()) } else emptyList()
            "subagents" ->
                if (index == 1) (1..sources.subagents()).map { Completion(it.toString()) } else emptyList()
            "workspace" -> sources.workspaces().map { Completion(it) }
            "agent" -> sources.agents().map { Completion(it) }
            "skill" ->
                if (index == 1) sources.skills().map { Completion(it) } else emptyList()
            else -> emptyList()
        }

    /**
     * Offers each clause only once.
     */
    private fun goal(words: List<String>, index: Int): List<Completion> {
        // Lowercased words between the command and the current word. At index 1 the sublist is
        // empty.
        val seen = words.subList(1, index).map { it.lowercase() }
        return when {
            index == 1 ->
                listOf(Completion("stop", "Stop the running goal"))

            // Naming a model, not another clause.
            seen.lastOrNull() == "reviewer" -> sources.models().map { Completion(it) }

            // The word after `max` is a free value, so nothing is offered there.
            seen.lastOrNull() == "max" -> emptyList()

            // `until` has to appear before `max` and `reviewer` are offered. Each of those then
            // drops out once it has been used.
            !seen.contains("until") ->
                listOf(Completion("until", "then the condition that says it is done"))

            else -> listOfNotNull(
                if (!seen.contains("max")) Completion("max", "the most iterations") else null,
                if (!seen.contains("reviewer")) Completion("reviewer", "the model that judges each iteration") else null,
            )
        }
    }

    companion object {
        /** Splits on spaces and tabs; a backslash-escaped space stays within the word. */
        fun words(line: String): List<String> {
            val out = mutableListOf<String>()
            val word = StringBuilder()
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    // The extra increment skips the escaped space. For example, `a\ b c` splits
                    // into `a b` and `c`.
                    c == '\\' && i + 1 < line.length && line[i + 1] == ' ' -> word.append(' ').also { i++ }
                    // Runs of spaces or tabs add no empty words. Only the final word can be empty.
                    c == ' ' || c == '\t' -> if (word.isNotEmpty()) {
                        out.add(word.toString())
                        word.clear()
                    }
                    else -> word.append(c)
                }
                i++
            }
            // The word being typed is always added, so `ab ` gives `ab` followed by an empty word.
            out.add(word.toString())
            return out
        }
    }
}

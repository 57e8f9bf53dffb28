package io.telrarel.orknux.shell

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The /review command: gathers a change from git, asks the assistant to review it, and reads the findings back out of its answer.
 */
object Review {

    /** A git call: its exit code and its standard output. */
    data class Ran(val exit: Int, val out: String)

    /**
     * The command's argument, split into the one thing to review and whether the fixes follow. `--fix` is recognised anywhere in the argument, so `/review feature --fix` reviews before it patches; words it does not know are the target, and two targets are said to be too many rather than one of them picked.
     */
    fun parse(argument: String?): ReviewRequest {
        val words = argument?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
        val fix = words.any { it == "--fix" }
        val rest = words.filter { it != "--fix" }
        /**
         * Only --fix is a known word, so any other flag counts as a target.
         */
        require(rest.size <= 1) { "Review one thing at a time: /review [--fix] [branch or path]." }
        return ReviewRequest(rest.firstOrNull(), fix)
    }

    /** The diff a request is about, gathered from the repository `directory` is in; refuses, by saying why, when there is no diff to gather and when there is no repository. */
    fun gather(request: ReviewRequest, directory: Path, limit: Int = LIMIT): ReviewDiff {
        val top = git(directory, "rev-parse", "--show-toplevel")
        if (top.exit != 0) {
            throw OrknuxException("$directory is not inside a git repository. /review reviews the changes of the repository Orknux Shell runs in.")
        }
        val root = Path.of(top.out.trim()).toRealPath()
        // A repository with no commits has no HEAD to diff against; its changes are then taken from the index and the working directory.
        val hasHead = git(root, "rev-parse", "--verify", "--quiet", "HEAD").exit == 0
        val parts: List<Pair<String, String>>
        val description: String
        val target = request.target
        if (target == null) {
            description = "the uncommitted changes in $root"
            parts = uncommitted(root, hasHead, under = null)
        } else if (git(root, "rev-parse", "--verify", "--quiet", "$target^{commit}").exit == 0) {
            val base = git(root, "merge-base", target, "HEAD")
            if (base.exit != 0) throw OrknuxException("$target and HEAD share no history to compare.")
            // Two dots from the merge base: everything HEAD has since it left `target`, and nothing that happened to `target` after that.
            val diff = git(root, "diff", "--no-color", "--no-ext-diff", "${base.out.trim()}..HEAD")
            description = "the commits on HEAD since it left $target"
            parts = splitFiles(diff.out)
        } else {
            // A target that names a branch or commit is taken as one, even where a path of that
            // name also exists.
            val path = directory.resolve(target)
            if (!Files.exists(path)) throw OrknuxException("\"$target\" is neither a branch or commit nor a path here.")
            // Real paths on both sides, so a symbolic link into the repository still relativizes;
            // the repository root itself relativizes to the empty string and is then scoped as
            // ".".
            val relative = root.relativize(path.toRealPath()).toString().replace('\\', '/').ifEmpty { "." }
            description = "the uncommitted changes under $relative"
            parts = uncommitted(root, hasHead, under = relative)
        }
        // Dropping the leading "the" turns "the uncommitted changes in /repo" into "Nothing to
        // review: there are no changes in uncommitted changes in /repo."
        if (parts.isEmpty()) throw OrknuxException("Nothing to review: there are no changes${description.removePrefix("the").let { " in$it" }}.")
        return cap(root, description, parts, limit)
    }

    /**
     * What is in the working directory but not in HEAD: the tracked changes as git prints them, plus every file that is there and not ignored but has never been tracked.
     */
    private fun uncommitted(root: Path, hasHead: Boolean, under: String?): List<Pair<String, String>> {
        val scope = if (under != null) arrayOf("--", under) else emptyArray()
        val tracked = if (hasHead) {
            git(root, "diff", "--no-color", "--no-ext-diff", "HEAD", *scope).out
        } else {
            // No HEAD: the staged changes and the unstaged ones are read separately and put together.
            git(root, "diff", "--no-color", "--no-ext-diff", "--cached", *scope).out +
                git(root, "diff", "--no-color", "--no-ext-diff", *scope).out
        }
        val untracked = git(root, "ls-files", "--others", "--exclude-standard", "-z", *scope)
            .out.split('\u0000').filter { it.isNotEmpty() }
        return splitFiles(tracked) + untracked.mapNotNull { name -> newFile(root, name)?.let { name to it } }
    }

    /**
     * A file git knows nothing about, shown as the diff it would be if it were new. Files over a million bytes and files with a zero byte near the start (taken as binary) give null and are left out.
     */
    private fun newFile(root: Path, name: String): String? {
        val path = root.resolve(name)
        // Anything that is not a regular file, a directory or a link to one included, is left out
        // along with large files.
        if (!Files.isRegularFile(path) || Files.size(path) > 1_000_000) return null
        val bytes = Files.readAllBytes(path)
        // Only the first 8000 bytes are checked for a zero byte, so a text file with a zero byte
        // later still passes and is sent as text.
        if (bytes.take(8000).any { it == 0.toByte() }) return null
        val lines = String(bytes, Charsets.UTF_8).lines()
        // lines() gives a last empty entry when the file ends in a newline; dropping it keeps the
        // hunk count equal to the lines written, so a three-line file gives "@@ -0,0 +1,3 @@".
        val body = if (lines.lastOrNull() == "") lines.dropLast(1) else lines
        return buildString {
            append("diff --git a/$name b/$name\n")
            append("new file mode 100644\n")
            append("--- /dev/null\n+++ b/$name\n")
            append("@@ -0,0 +1,${body.size} @@\n")
            body.forEach { append("+$it\n") }
        }
    }

    /**
     * A unified diff, cut into one entry per file at each `diff --git` line, named by the `b/` path of that line. A diff without such lines is kept whole as one entry.
     */
    fun splitFiles(diff: String): List<Pair<String, String>> {
        if (diff.isBlank()) return emptyList()
        val parts = mutableListOf<Pair<String, String>>()
        // The lazy first group stops at the first " b/", so a path that itself contains " b/" is
        // cut short there; the name kept is the greedy second group.
        val start = Regex("^diff --git a/(.*?) b/(.*)$", RegexOption.MULTILINE)
        val starts = start.findAll(diff).toList()
        if (starts.isEmpty()) return listOf("(diff)" to diff)
        for ((index, match) in starts.withIndex()) {
            val end = starts.getOrNull(index + 1)?.range?.first ?: diff.length
            val chunk = diff.substring(match.range.first, end)
            parts.add(match.groupValues[2] to chunk.ensureTrailingNewline())
        }
        return parts
    }

    /** Fits whole parts under the limit, in order; once one does not fit, it and every later part are left out and named. Only a first part that alone exceeds the limit is cut. */
    fun cap(root: Path, description: String, parts: List<Pair<String, String>>, limit: Int): ReviewDiff {
        val diff = StringBuilder()
        val files = mutableListOf<String>()
        val omitted = mutableListOf<String>()
        for ((name, text) in parts) {
            // Once one part has been left out, every later part is too, even one small enough to
            // fit, so the diff never has gaps between the files it does carry.
            if (omitted.isNotEmpty()) { omitted.add(name); continue }
            when {
                diff.length + text.length <= limit -> { diff.append(text); files.add(name) }
                files.isEmpty() -> {
                    // The very first file does not fit either: it is taken up to the limit and the rest of it is named as left out.
                    diff.append(text.take(limit)); files.add(name); omitted.add("the rest of $name")
                }
                else -> omitted.add(name)
            }
        }
        // The total counts every part in full, so the note compares the limit with the whole diff:
        // a limit of 150,000 against parts of 100,000 and 80,000 reads "cut at 150,000 of
        // 180,000".
        val total = parts.sumOf { it.second.length }
        val cut = if (omitted.isEmpty()) null else buildString {
            append("The diff was cut at ").append("%,d".format(limit)).append(" of ")
            append("%,d".format(total)).append(" characters; left out: ")
            append(omitted.joinToString(", ")).append('.')
        }
        // The files given are every part's name, including those left out; which were left out is
        // said only in the cut note.
        return ReviewDiff(root, description, diff.toString(), parts.map { it.first }, cut)
    }

    /**
     * The review skill to ask, if there is one installed: a key that is exactly a review name comes first, then any key that contains one, so `security-review` counts and `lint` does not. Among several, the first is taken.
     */
    fun skillFor(skills: List<Skill>): Skill? =
        skills.firstOrNull { REVIEW_SKILL.matches(it.key) }
            ?: skills.firstOrNull { it.key.contains(LOOSE_REVIEW_SKILL) }

    /**
     * The message to send. With a skill command the review is asked through it; without one the review instructions are written out here. Both carry the read-only rules, the cut note if any, the file list, the diff and the answer format.
     */
    fun message(diff: ReviewDiff, skillCommand: String?): String = buildString {
        if (skillCommand != null) {
            append(skillCommand).append(" Review ").append(diff.description).append(".\n\n")
        } else {
            append("Review this code change: ").append(diff.description).append(".\n\n")
            append(INSTRUCTION).append("\n\n")
        }
        append(VERIFY).append("\n\n")
        diff.cut?.let { append(it).append("\n\n") }
        append("Files: ").append(diff.files.joinToString(", ")).append("\n\n")
        append("```diff\n").append(diff.diff)
        // The closing fence needs a line of its own, or a diff without a final newline would hide
        // it.
        if (!diff.diff.endsWith("\n")) append('\n')
        append("```\n\n")
        append(FORMAT)
    }

    /**
     * What follows the findings when the fixes were asked for. It repeats that every command changing a file is to be marked dangerous.
     */
    fun fixMessage(): String =
        "Now apply the fixes for the findings you reported, one at a time, with terminal_run. " +
            "Mark every command that changes a file dangerous, so the person approves it. " +
            "Run the tests afterwards where there are any, and say what you changed."

    /** The findings an answer ended with: one per line of its last `findings` block, or none where there is no such block. */
    fun findings(answer: String): List<Finding> {
        // With no findings block at all the answer gives an empty list, the same as a block
        // holding only "none".
        val block = FINDINGS_BLOCK.findAll(answer).lastOrNull()?.groupValues?.get(1) ?: return emptyList()
        // A leading dash is stripped, so findings written as a bullet list parse like bare ones.
        val lines = block.lines().map { it.trim().removePrefix("-").trim() }.filter { it.isNotEmpty() && !it.equals("none", ignoreCase = true) }
        return lines.map { line ->
            val parts = line.split('|').map { it.trim() }
            // A line without three parts is still something the assistant found: shown whole, with no place attached, rather than dropped for being untidy.
            if (parts.size < 3) Finding("note", null, null, line) else {
                val place = parts[1]
                val match = FILE_AND_LINE.find(place)
                // Parts past the third are joined back, so a summary that contains "|" survives
                // whole; "src/Main.kt:42-50" gives the file src/Main.kt and line 42, and a place
                // with no line number is kept whole as the file.
                Finding(parts[0].lowercase(), match?.groupValues?.get(1) ?: place.ifEmpty { null }, match?.groupValues?.get(2)?.toIntOrNull(), parts.drop(2).joinToString(" | "))
            }
        }
    }

    /** The list as it is shown: one line a finding, coloured by severity, with its file as a link resolved against `root` where it names one. */
    fun render(findings: List<Finding>, root: Path, theme: Theme, links: Links): List<String> {
        if (findings.isEmpty()) return listOf(theme.success("No findings."))
        val out = mutableListOf(theme.bold("Findings"))
        for (finding in findings) {
            // A severity outside the four known ones, "note" included, is shown in plain text
            // colour; padding to 8 aligns the summaries after it.
            val severity = when (finding.severity) {
                "critical", "high" -> theme.danger(finding.severity.padEnd(8))
                "medium" -> theme.warning(finding.severity.padEnd(8))
                "low" -> theme.muted(finding.severity.padEnd(8))
                else -> theme.text(finding.severity.padEnd(8))
            }
            val place = finding.file?.let { file ->
                val label = file + (finding.line?.let { ":$it" } ?: "")
                // The file is resolved against the repository root, since paths in findings are
                // read as relative to it.
                links.link(label, Links.fileUrl(root.resolve(file))) { theme.accent(it) } + " "
            } ?: ""
            out.add("  $severity $place${finding.summary}")
        }
        return out
    }

    /** One git call, with no input and a wait of a minute at most; past that the process is killed. */
    fun git(directory: Path, vararg args: String): Ran {
        val process = try {
            // core.quotepath=off makes git print non-ASCII paths as they are rather than quoted
            // with octal escapes, which the b/ names and ls-files output rely on.
            ProcessBuilder(listOf("git", "-c", "core.quotepath=off", "--no-pager") + args)
                .directory(directory.toFile())
                .redirectErrorStream(false)
                .redirectInput(ProcessBuilder.Redirect.from(File(if (Platform.isWindows()) "NUL" else "/dev/null")))
                .start()
        } catch (missing: IOException) {
            throw OrknuxException("git is not installed here, and /review needs it.")
        }
        // Standard error is drained on its own thread while standard output is read, so neither
        // pipe can fill and stall git; its contents are discarded.
        val err = Thread.ofVirtual().start { process.errorStream.readAllBytes() }
        val out = String(process.inputStream.readAllBytes(), Charsets.UTF_8)
        // The wait starts only after standard output has reached its end, so the minute does not
        // bound a git that holds its output open.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            CommandRunner.killTree(process)
            throw OrknuxException("git ${args.firstOrNull()} took longer than a minute.")
        }
        err.join()
        return Ran(process.exitValue(), out)
    }

    private fun String.ensureTrailingNewline(): String = if (endsWith("\n")) this else "$this\n"

    /** The most of the diff, in characters, that is sent: past it the remaining files are named and left out. */
    const val LIMIT = 150_000

    /**
     * Anchored, so only an exact review name matches here; the loose pattern below finds it
     * anywhere in a key.
     */
    private val REVIEW_SKILL = Regex("(?i)^(code[-_ ]?review|review)\$")
    private val LOOSE_REVIEW_SKILL = Regex("(?i)(code[-_ ]?review|review)")

    // The last such block, not the first: the format says to end with one.
    private val FINDINGS_BLOCK = Regex("```findings\\s*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)

    /**
     * The optional tail accepts either a range or a column after the line, and only the first
     * number is kept.
     */
    private val FILE_AND_LINE = Regex("^(.*?):(\\d+)(?:[-:]\\d+)?\$")

    /** The review instructions, sent when no review skill is asked. */
    const val INSTRUCTION =
        "Find real bugs first - correctness, security, data loss, concurrency, error handling - then risky changes, then cleanups. " +
            "For each finding give the file and line, its severity (critical, high, medium or low), what goes wrong and when, and a concrete fix. " +
            "No style nits unless asked. Where there is nothing worth fixing, say \"no findings\" plainly rather than inventing some."

    /**
     * Tells the assistant it may check findings against the repository with read-only commands, and must not change files during the review.
     */
    const val VERIFY =
        "The repository is on the person's computer, where you can run commands with terminal_run in its root. " +
            "Use read-only commands to check a finding before you report it - git show, git log, grep, reading files, running the tests. " +
            "Do not change any file now, and mark anything that would change files dangerous."

    const val FORMAT =
        "End your answer with the findings, one per line, in a fenced block marked findings, like:\n" +
            "```findings\nhigh | src/Main.kt:42 | The reader is never closed when parsing fails\n```\n" +
            "and with a block holding only the word none where there are no findings."
}

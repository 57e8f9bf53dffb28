package io.telrarel.orknux.server.manual

import org.springframework.core.io.support.PathMatchingResourcePatternResolver

/**
 * The manual split into chapters and sections.
 *
 * [parse] turns the chapter files into sections: the text before the first `## ` is the chapter's opening,
 * each `## ` starts one section, and its `### ` headings are kept as subheadings. Translated files
 * (`name.xx.md`) are skipped.
 */
class OrknuxManual(val chapters: List<ManualChapter>) {
    fun chapter(slug: String) = chapters.find { it.slug == slug }

    /** `"builds"` is the chapter's opening; `"builds/agent-jobs"` the named section. */
    fun section(id: String): ManualSection? = (chapter(id.substringBefore('/')) ?: return null)
        .let { if (id.contains('/')) it.sections.find { s -> s.id == id } else it.opening }

    /** Sections containing every query word, ranked by how often the words occur. */
    fun search(query: String, limit: Int): List<ManualHit> {
        // Leading whitespace yields an empty first token, which the filter drops, so `"  Agent
        // jobs"` becomes `["agent", "jobs"]`.
        val words = query.lowercase().split(Regex("\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        // Without this guard a blank query would match every section, each with zero mentions.
        if (words.isEmpty()) return emptyList()
        // Openings are searched too; because the sort is stable, hits with equal counts stay in
        // chapter and section order.
        return chapters.asSequence()
            .flatMap { listOf(it.opening) + it.sections }
            .mapNotNull { section -> searchHit(section, words) }
            .sortedByDescending { it.mentions }
            .take(limit)
            .toList()
    }

    private fun searchHit(section: ManualSection, words: List<String>): ManualHit? {
        // The title is searched along with the text, and matching is by substring, so `"job"` also
        // matches `"jobs"`.
        val haystack = (section.title + "\n" + section.text).lowercase()
        if (words.any { it !in haystack }) return null
        // Escaping makes words such as `c++` match literally; for example, two `agent` and one
        // `jobs` give 3 mentions.
        val mentions = words.sumOf { word -> Regex(Regex.escape(word)).findAll(haystack).count() }
        // Snippets come from the body only and are ranked by how many distinct query words a line
        // contains.
        val snippets = section.text.lines()
            .filter { line -> words.any { it in line.lowercase() } }
            .sortedByDescending { line -> words.count { it in line.lowercase() } }
            .take(SNIPPETS)
            .map { it.trim().take(SNIPPET) }
        return ManualHit(section, mentions, snippets)
    }

    companion object {
        private const val SNIPPETS = 2
        private const val SNIPPET = 240

        fun fromClasspath(): OrknuxManual {
            val resources = PathMatchingResourcePatternResolver().getResources("classpath*:manual/*.md")
            // Resources without a file name are dropped, and for duplicate names `toMap` keeps the
            // last one.
            val files = resources.mapNotNull { res ->
                res.filename?.let { name -> name to res.inputStream.use { it.readBytes().decodeToString() } }
            }.toMap()
            return of(files)
        }

        /** A manual from chapter file name → body text. */
        fun of(files: Map<String, String>) = OrknuxManual(parse(files))

        /** File name (`01-first-app.md`) → chapter, in file name order; translations don't become chapters. */
        fun parse(files: Map<String, String>): List<ManualChapter> = files
            .filterKeys { it.endsWith(".md") && "\\.[a-z]{2}\\.md$".toRegex() !in it }
            .toSortedMap()
            .map { (name, body) -> chapterOf(name.removeSuffix(".md").replace(Regex("^\\d+-"), ""), body.replace("\r\n", "\n")) }

        /**
         * Each line goes to the title, the opening, or the most recent section, and a fence line
         * toggles the state before it is itself stored as text.
         */
        private fun chapterOf(slug: String, body: String): ManualChapter {
            var title = slug
            val opening = StringBuilder()
            val buckets = mutableListOf<Pair<String, StringBuilder>>()
            var inFence = false
            for (line in body.lines()) {
                if (line.trimStart().startsWith("```")) inFence = !inFence
                when {
                    // Only a `# ` line that comes before any content becomes the title; later `# `
                    // lines stay in the text.
                    !inFence && line.startsWith("# ") && title == slug && buckets.isEmpty() && opening.isBlank() ->
                        title = line.removePrefix("# ").trim()
                    !inFence && line.startsWith("## ") ->
                        buckets += line.removePrefix("## ").trim() to StringBuilder()
                    buckets.isEmpty() -> opening.append(line).append('\n')
                    else -> buckets.last().second.append(line).append('\n')
                }
            }
            // Repeated headings get numbered ids, for example two "Setup" sections give
            // `builds/setup` and `builds/setup-2`.
            val used = mutableSetOf<String>()
            fun idFor(heading: String): String {
                var id = "$slug/${slugOf(heading)}"
                var n = 2
                while (!used.add(id)) id = "$slug/${slugOf(heading)}-${n++}"
                return id
            }
            return ManualChapter(
                slug, title,
                ManualSection(slug, slug, title, opening.toString().trim(), emptyList()),
                buckets.map { (heading, sb) ->
                    val text = sb.toString().trim()
                    ManualSection(idFor(heading), slug, heading, text, subheadings(text))
                },
            )
        }

        private fun subheadings(text: String): List<String> {
            var inFence = false
            return text.lines().mapNotNull { line ->
                if (line.trimStart().startsWith("```")) inFence = !inFence
                if (!inFence && line.startsWith("### ")) line.removePrefix("### ").trim() else null
            }
        }

        /**
         * `"Agent Jobs!"` becomes `agent-jobs`, and a heading with no ASCII letters or digits
         * becomes `section`.
         */
        fun slugOf(heading: String): String = heading.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "section" }
    }
}

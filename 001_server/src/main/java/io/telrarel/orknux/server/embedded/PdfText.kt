package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.plugin.PdfSource
import io.telrarel.orknux.server.regex.AuthoredRegex
import io.telrarel.orknux.server.regex.RegexTooSlowException
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.apache.pdfbox.text.PDFTextStripper
import org.springframework.stereotype.Component
import java.io.IOException

/**
 * Reads the text out of a PDF, page by page, and searches it.
 *
 * ### Why it keeps the documents it has already read
 *
 * A run of lookups often goes through one document, and reading that document
 * again for every lookup would repeat the same work.
 *
 * So this keeps the last few documents it read, keyed by the session and the
 * source's identity. How many are kept is tuned by [Tunable.PDF_TEXT_DOCUMENTS];
 * the least recently used is dropped first.
 */
@Component
class PdfText(private val tuning: Tuning) {

    /** The text, page by page - or why there is none. */
    sealed interface Pages {
        data class Read(val pages: List<String>) : Pages {
            /** True when no page has any text. */
            val textless: Boolean get() = pages.all { it.isBlank() }
        }

        data class Refused(val reason: String) : Pages
    }

    /**
     * Access order (the true flag) makes every read move an entry to the young end, so eviction
     * drops the least recently used document.
     */
    private val kept = object : LinkedHashMap<String, Pages.Read>(16, 0.75f, true) {
        // The limit is read on every insert, so lowering the tuning shrinks the cache by one entry
        // per later insert.
        override fun removeEldestEntry(eldest: Map.Entry<String, Pages.Read>): Boolean =
            size > tuning.get(Tunable.PDF_TEXT_DOCUMENTS)
    }

    /** [pages] for the bytes of [pdf]. */
    fun pages(pdf: ByteArray, sessionId: Long?): Pages = pages(PdfSource.of(pdf), sessionId)

    /**
     * [pages] for [pdf]. [sessionId] partitions the cache by session, so two
     * sessions with documents of the same shape cannot answer for each other.
     */
    fun pages(pdf: PdfSource, sessionId: Long?): Pages {
        // With no session the key uses 0, so all session-less callers share one partition.
        val key = "${sessionId ?: 0L}:${pdf.identity()}"
        // The lock is held only for the lookup; two callers missing at once both extract, and the
        // later write wins.
        synchronized(kept) { kept[key] }?.let { return it }

        return extract(pdf).also { read ->
            // Only whole documents are kept - a refusal is not remembered.
            if (read is Pages.Read && tuning.get(Tunable.PDF_TEXT_DOCUMENTS) > 0) {
                synchronized(kept) { kept[key] = read }
            }
        }
    }

    private fun extract(pdf: PdfSource): Pages {
        if (pdf.size == 0L) return Pages.Refused("there is nothing to read: the pdf is empty")
        // The size bound applies only to documents held in memory.
        if (pdf.inMemory && pdf.size > MOST_BYTES) {
            return Pages.Refused("that pdf is larger than 10 MB, which is the most this reads")
        }

        return try {
            pdf.load().use { document ->
                if (document.isEncrypted) {
                    // The return leaves extract from inside use, which still closes the document.
                    return Pages.Refused("that pdf is encrypted, and this does not open one")
                }
                // Each page gets its own stripper limited to that page, so the list index plus one
                // is the page number used by search.
                Pages.Read((1..document.numberOfPages).map { page -> PDFTextStripper().apply {
                    startPage = page
                    endPage = page
                    sortByPosition = true
                }.getText(document) })
            }
        } catch (failure: IOException) {
            // Any read failure, whether a non-pdf or a damaged file, collapses into this one
            // refusal.
            Pages.Refused("that is not a pdf, or it is damaged: the document could not be read")
        }
    }

    /**
     * [pages] matching [query] - every match counted, at most [most] of them
     * listed with a snippet.
     *
     * [query] is a plain string; [regex] reads it as a pattern instead. A pattern
     * that does not compile is reported with the first line of the library's
     * message about it.
     */
    fun search(
        pages: List<String>,
        query: String,
        regex: Boolean,
        wholeWord: Boolean,
        caseSensitive: Boolean,
        most: Int,
    ): Result<Found> {
        // An over-long pattern is refused before it is compiled and matched.
        if (regex) AuthoredRegex.tooLong(query)?.let { return Result.failure(IllegalArgumentException(it)) }

        // A plain query matches across any run of whitespace in the text, so a
        // sentence still matches when its line breaks and spacing differ.
        val body = if (regex) query
        else query.trim().split(WHITESPACE).joinToString("\\s+") { Regex.escape(it) }

        // The lookarounds treat letters, digits and underscore as word characters, and the
        // non-capturing group keeps an alternation in a pattern inside both anchors.
        val anchored = if (wholeWord) "(?<![\\p{L}\\p{N}_])(?:$body)(?![\\p{L}\\p{N}_])" else body

        val matcher = runCatching {
            if (caseSensitive) Regex(anchored) else Regex(anchored, setOf(RegexOption.IGNORE_CASE))
        }.getOrElse { failure ->
            // Only the first line of the library's message.
            val reason = failure.message?.lineSequence()?.firstOrNull()
            return Result.failure(IllegalArgumentException("that is not a regular expression: $reason"))
        }

        val around = tuning.get(Tunable.PDF_SNIPPET_CHARACTERS)
        val seconds = tuning.get(Tunable.REGEX_MATCH_SECONDS)
        val giveUp = AuthoredRegex.deadlineIn(seconds)
        val listed = ArrayList<Match>()
        val perPage = LinkedHashMap<Int, Int>()
        var total = 0

        // Matching runs against text bounded by a deadline, so a slow pattern
        // gives up instead of running on.
        return try {
            pages.forEachIndexed { index, text ->
                matcher.findAll(AuthoredRegex.bounded(text, giveUp, seconds)).forEach { match ->
                    if (match.range.isEmpty()) return@forEach
                    total++
                    perPage[index + 1] = (perPage[index + 1] ?: 0) + 1
                    // Counting goes on after [most] is reached, so total and perPage cover every
                    // match while only the first [most] carry a snippet.
                    if (listed.size < most) listed += Match(index + 1, snippet(text, match.range, around))
                }
            }
            Result.success(Found(total, listed, perPage))
        } catch (slow: RegexTooSlowException) {
            Result.failure(IllegalArgumentException(slow.message))
        }
    }

    /** [range], framed by the text around it so that the whole is about [around] characters. */
    internal fun snippet(text: String, range: IntRange, around: Int): String {
        // Half of what is left after the match goes on each side: a 5-character match with around
        // = 41 gets 18 characters before and after. A match longer than around gets no context.
        val side = ((around - (range.last - range.first + 1)) / 2).coerceAtLeast(0)
        val from = (range.first - side).coerceAtLeast(0)
        // The end is worked in Long so that a large around cannot overflow past Int before it is
        // clamped to the text.
        val to = (range.last + 1L + side).coerceAtMost(text.length.toLong()).toInt()
        // Runs of whitespace become one space, and the outer edges are trimmed.
        return buildString {
            if (from > 0) append('…')
            append(text.substring(from, range.first).snippetFlat().trimStart())
            append('«').append(text.substring(range).snippetFlat()).append('»')
            append(text.substring(range.last + 1, to).snippetFlat().trimEnd())
            if (to < text.length) append('…')
        }
    }

    data class Match(val page: Int, val snippet: String)
    data class Found(val total: Int, val listed: List<Match>, val perPage: Map<Int, Int>)

    private fun String.snippetFlat() = WHITESPACE.replace(this, " ")

    private companion object {
        /** The largest in-memory document this will open. */
        const val MOST_BYTES = 10 * 1024 * 1024
        /** A run of whitespace. */
        val WHITESPACE = Regex("\\s+")
    }
}

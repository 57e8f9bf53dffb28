/*
 * Builds the plain-text brief handed to a research run. The brief holds, in this order, the
 * question, a register instruction, any source restrictions, the text of the included documents
 * and a closing format line. Document text comes from ResearchDocuments and is capped by a
 * character limit read from Tuning. All included documents share that limit in list order.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.SavedArtifact
import org.springframework.stereotype.Component

@Component
class ResearchBriefs(
    private val documents: ResearchDocuments,
    private val tuning: Tuning,
) {

    /**
     * Excluded documents are only named, while included ones have their text embedded; the website
     * lists come from sources, and an empty list adds no line.
     */
    fun of(
        question: String,
        language: ResearchLanguage,
        format: ResearchOutputFormat,
        sources: ResearchSources,
        included: List<SavedArtifact>,
        excluded: List<SavedArtifact>,
        useWebSearch: Boolean = true,
        includeImages: Boolean = false,
    ): String = buildString {
        appendLine("Research this question and write a report on it.")
        appendLine()
        appendLine("Question:")
        appendLine(question.trim())
        appendLine()

        appendLine(
            when (language) {
                ResearchLanguage.FORMAL ->
                    "Write in a formal register: professional and impersonal, complete sentences, no slang."
                ResearchLanguage.ACADEMIC ->
                    "Write in an academic register: precise and measured, every claim attributed to its source, " +
                        "with the limits of the evidence stated."
                ResearchLanguage.COLLOQUIAL ->
                    "Write in a colloquial register: plain everyday words and short sentences, as if explaining " +
                        "it to a friend, without losing accuracy."
            },
        )
        appendLine()

        // With web search off, the image request in the next step is also narrowed to the pages
        // and documents read.
        if (!useWebSearch) {
            appendLine("Do not search the web: read only the documents given and the pages of the websites named.")
        }

        if (includeImages) {
            appendLine(
                "Look for images that bear on the question as well" +
                    (if (useWebSearch) "" else ", only on the pages and in the documents you read") +
                    ", and place in the report those that help the reader, " +
                    "each with its caption and where it came from.",
            )
        }

        if (sources.websitesInclude.isNotEmpty()) {
            appendLine(
                "Keep to these websites; search and cite nothing else on the web: " +
                    sources.websitesInclude.joinToString(", ") + ".",
            )
        }
        if (sources.websitesExclude.isNotEmpty()) {
            appendLine("Never search, read or cite these websites: " + sources.websitesExclude.joinToString(", ") + ".")
        }
        if (excluded.isNotEmpty()) {
            appendLine("Do not use or cite these documents: " + excluded.joinToString(", ") { it.name } + ".")
        }

        if (included.isNotEmpty()) {
            appendLine()
            appendLine("These documents are sources for this research. Read them first and cite them by name:")
            // The limit counts String.length units of trimmed text and is read once per brief, so
            // the first documents in the list can use it all up; a limit of zero or less leaves
            // out every readable document.
            val byteBudget = tuning.get(Tunable.RESEARCH_DOCUMENT_CHARACTERS)
            var remaining = byteBudget
            for (document in included) {
                appendLine()
                appendLine("--- Document: ${document.name} ---")

                // A null result marks the document unreadable without touching the budget, and
                // trimming first keeps surrounding whitespace from counting against it.
                val text = documents.text(document)?.trim()
                when {
                    text == null -> appendLine("(This document could not be read.)")
                    // The budget has run out on the documents read before: say so rather
                    // than sending a sliver of this one as though it were all of it.
                    remaining <= 0 -> appendLine(
                        "(Left out: the documents handed to one research reached their limit.)",
                    )
                    // Example: with a limit of 1000 and documents of 700, 500 and 200 characters,
                    // the first goes in whole, the second gives its first 300 characters and a
                    // notice, and the third gets only a left-out notice.
                    text.length > remaining -> {
                        appendLine(text.take(remaining))
                        appendLine(
                            "(The rest of this document was left out: " +
                                "the documents handed to one research reached their limit.)",
                        )
                        // Zero sends every later readable document to the left-out branch above.
                        remaining = 0
                    }
                    else -> {
                        appendLine(text)
                        remaining -= text.length
                    }
                }
                // The end marker is written for every document, read or not, so each opening
                // marker has a closing one.
                appendLine("--- End of ${document.name} ---")
            }
        }

        appendLine()
        appendLine(
            when (format) {
                ResearchOutputFormat.PDF -> "The report will be laid out as a PDF from your Markdown."
                ResearchOutputFormat.DOCUMENT -> "The report will be shown as a document from your Markdown."
            },
        )
        // append rather than appendLine, so the brief ends without a trailing newline.
        append("Answer with the report itself, in Markdown, and nothing else.")
    }
}

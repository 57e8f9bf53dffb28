package io.telrarel.orknux.server.research

/** A source a research consulted and what it took from it. */
data class ResearchSource(
    /** The source's number within the research. */
    val number: Int,
    val title: String,
    val url: String,
    val kind: String,
    val notes: String,
)

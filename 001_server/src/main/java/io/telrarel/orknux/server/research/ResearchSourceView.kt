package io.telrarel.orknux.server.research

/** A source the research consulted. */
data class ResearchSourceView(
    val number: Int,
    val title: String,
    val url: String,
    val kind: String,
    val notes: String,
)

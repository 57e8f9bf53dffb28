package io.telrarel.orknux.server.manual

/** A chapter in the manual tree. */
data class ManualChapter(
    val slug: String,
    val title: String,
    val opening: ManualSection,
    val sections: List<ManualSection>,
)

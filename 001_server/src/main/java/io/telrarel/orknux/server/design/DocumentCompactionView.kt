package io.telrarel.orknux.server.design

/** What compacting a document conversation did: the [summary] that stands for [replaced] older turns, and [kept] turns. */
data class DocumentCompactionView(
    val summary: String,
    val replaced: Int,
    val kept: Int,
)

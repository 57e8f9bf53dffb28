package io.telrarel.orknux.server.design

/** The assistant's reply to a document conversation turn. */
data class DocumentAnswerView(
    /** The assistant's plain-text answer. */
    val answer: String,

    /** Whether the assistant saved a new version of the document this turn. */
    val changed: Boolean,

    /** The document after the turn. */
    val document: DesignDocumentView,

    /** The compaction done this turn, if any. */
    val compacted: DocumentCompactionView? = null,
)

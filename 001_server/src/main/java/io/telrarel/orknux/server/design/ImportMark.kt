package io.telrarel.orknux.server.design

// A mark found by a design import, with its optional href.
data class ImportMark(
    val type: String,
    val href: String? = null,
)

package io.telrarel.orknux.server.design

/**
 * Result of remote-editing a sheet through the model — the model's short answer,
 * whether the sheet changed, and the sheet's state after the turn.
 */
data class SheetAnswerView(
    val answer: String,
    val changed: Boolean,
    val sheet: SheetView,
)

package io.telrarel.orknux.server.diagram

/**
 * The assistant's answer about a diagram, whether the diagram changed while it answered, and the
 * diagram as it now is.
 */
data class DiagramAnswerView(
    val answer: String,
    val changed: Boolean,
    val diagram: DiagramView,
)

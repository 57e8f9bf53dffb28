package io.telrarel.orknux.server.box

/**
 * Wire form of a slice of a box session's doings.
 *
 * @param nextSeq pick up noticing from here.
 */
data class BoxLogView(
    val events: List<BoxEventView>,
    val nextSeq: Int,
    val available: Boolean,
    val message: String?,
)

package io.telrarel.orknux.server.box

/** Events drawn for one session, and where to pick up noticing. */
data class BoxLogPage(
    val events: List<BoxLogEvent>,
    /** The sequence number a caller should hand back next. */
    val nextSeq: Long,
)

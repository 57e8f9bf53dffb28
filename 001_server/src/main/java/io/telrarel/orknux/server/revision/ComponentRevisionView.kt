/*
 * Turns a RevisionSummary into the card that the history list shows, with string times and an
 * optional previous revision id.
 */
package io.telrarel.orknux.server.revision

import java.time.format.DateTimeFormatter

/**
 * The list's per-version card, with its times formatted as ISO offset
 * date-times.
 */
data class ComponentRevisionView(
    val id: Long,
    val kind: ComponentRevisionKind,
    val componentId: Long,
    val name: String,
    val savedAt: String,
    val savedBy: String,
    val recordedAt: String,
    val previousId: Long? = null,
    val door: String? = null,
) {
    /**
     * Both timestamps are written with ISO_OFFSET_DATE_TIME, so their offset stays in the text.
     * previousId stays null unless the caller supplies it.
     */
    constructor(revision: RevisionSummary, previousId: Long? = null) : this(
        revision.id, revision.kind, revision.componentId, revision.name,
        revision.savedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        revision.savedBy,
        revision.recordedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), previousId,
        revision.door,
    )
}

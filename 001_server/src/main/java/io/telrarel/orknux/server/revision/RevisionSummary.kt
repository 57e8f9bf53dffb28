package io.telrarel.orknux.server.revision

import java.time.OffsetDateTime

/**
 * The metadata of a stored revision: which revision, when, and by whom. [door] is optional.
 */
data class RevisionSummary(
    val id: Long,
    val kind: ComponentRevisionKind,
    val componentId: Long,
    val name: String,
    val savedAt: OffsetDateTime,
    val savedBy: String,
    val recordedAt: OffsetDateTime,
    val door: String? = null,
)

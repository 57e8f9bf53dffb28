package io.telrarel.orknux.server.revision

import java.time.OffsetDateTime

/**
 * A history-bearing component and the data the revision layer needs about it, in
 * kind-neutral terms. [door] is optional.
 */
data class RevisionSubject(
    val workspaceId: Long,
    val componentId: Long,
    val name: String,
    val savedAt: OffsetDateTime,
    val savedBy: String,
    val snapshot: String,
    val door: String? = null,
)

/*
 * Carries one recycle bin row's listing fields, without the stored snapshot.
 */
package io.telrarel.orknux.server.recyclebin

import java.time.OffsetDateTime

data class RecycleBinLine(
    val id: Long,
    val kind: RecycleBinKind,
    val name: String,
    val deletedAt: OffsetDateTime,
    val deletedBy: String,
)

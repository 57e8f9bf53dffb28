/*
 * Turns a recycle bin line into a client-facing view, rendering the deletion time as an ISO-8601
 * string that keeps its offset.
 */
package io.telrarel.orknux.server.recyclebin

import java.time.format.DateTimeFormatter

data class RecycleBinEntryView(
    val id: Long,
    val kind: RecycleBinKind,
    val name: String,
    val deletedAt: String,
    val deletedBy: String,
) {
    /**
     * Copies every field unchanged except deletedAt.
     */
    constructor(entry: RecycleBinLine) : this(
        id = entry.id,
        kind = entry.kind,
        name = entry.name,
        deletedAt = entry.deletedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        deletedBy = entry.deletedBy,
    )
}

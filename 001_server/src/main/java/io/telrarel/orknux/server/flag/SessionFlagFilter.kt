package io.telrarel.orknux.server.flag

/**
 * Filters for session flags. [from]/[to] are inclusive/exclusive respectively (closed-open).
 * [severityFrom]/[severityTo] are inclusive band bounds. [state] narrows to OPEN (not cleared)
 * or CLEARED. [search] is a case-insensitive contains-match against the note. All fields are
 * AND-combined; null = no filter on that dimension.
 */
data class SessionFlagFilter(
    val from: String? = null,
    val to: String? = null,
    val workspaceId: Long? = null,
    val type: SessionFlagType? = null,
    val severityFrom: Int? = null,
    val severityTo: Int? = null,
    val state: SessionFlagState? = null,
    val search: String? = null,
)

package io.telrarel.orknux.server.box

/** A posted port, as shown to the user. */
data class BoxPortView(
    val id: Long,
    val sessionBoxId: Long,
    val boxName: String,
    val boxLabel: String?,
    val port: Int,
    val reason: String?,
    val state: BoxPortState,
    val url: String?,
    val note: String?,
    val requestedBy: String?,
    val createdAt: String,
    val decidedAt: String?,
    val decidedBy: String?,
    val alive: Boolean,
    val checkedAt: String?,
)

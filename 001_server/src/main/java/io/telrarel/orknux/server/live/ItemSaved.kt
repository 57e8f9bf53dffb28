package io.telrarel.orknux.server.live

/**
 * An item was saved, and the revision it is now at.
 *
 * @property kind what was saved.
 * @property id its id.
 * @property revision the revision it is now at.
 * @property viewer the viewer that saved it, if any.
 * @property by who saved it.
 */
data class ItemSaved(
    val kind: LiveKind,
    val id: Long,
    val revision: Long,
    val viewer: String?,
    val by: String,
)

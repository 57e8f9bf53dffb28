/*
 * Exposes a known box's fields read-only; the address and creation time are null when the box has
 * no row.
 */
package io.telrarel.orknux.server.box

/**
 * A read-only view of a known box.
 */
class BoxView(val known: KnownBox) {
    val id get() = known.id
    val name get() = known.name
    val kind get() = known.kind
    val label get() = known.label
    val address get() = known.row?.address
    /**
     * False when there is no row or the token is null or blank.
     */
    val hasToken get() = !known.row?.token.isNullOrBlank()
    val createdAt get() = known.row?.createdAt?.toString()
}

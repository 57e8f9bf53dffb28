package io.telrarel.orknux.server.transfer

// ─────────────────────────────────────────────────────────────────────────────
// WHAT THE FILE REACHES FOR
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Something a component in the file points at that the file itself does not carry.
 */
data class ExternalReference(
    val kind: ExternalKind,
    /** The name of what is pointed at. */
    val name: String,

    /** The provider behind it. Null when there is none. */
    val provider: String? = null,

    /** The type of what is pointed at. Null when there is none. */
    val type: String? = null,
) {

    /**
     * What a person reads beside the pick: the provider and the name, or the name alone.
     */
    val label: String
        get() = if (provider != null) "$provider / $name" else name
}

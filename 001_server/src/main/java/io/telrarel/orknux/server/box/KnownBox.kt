package io.telrarel.orknux.server.box

/**
 * A box this node knows of, whatever backs it.
 *
 * For [BoxKind.local] this is not a row: the local box is configured, not registered, so [row] is
 * null.
 */
data class KnownBox(

    val id: String,

    val name: String,

    val kind: BoxKind,

    /**
     * The box's own name for itself, when it has one.
     */
    val label: String?,

    /**
     * The registered row behind the box, or null for the local box.
     */
    val row: Box? = null,
)

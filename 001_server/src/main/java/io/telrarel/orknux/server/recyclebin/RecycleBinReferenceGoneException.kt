package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The recycle bin will not put something back, because something it points at is
 * no longer here.
 */
class RecycleBinReferenceGoneException(
    val kind: String,
    val name: String,
    /** What is gone. */
    val what: String,
    /** The name it had, when there is one to give: restore that first. */
    val called: String?,
) : RuntimeException(
    "The ${kind} ${name} cannot be restored yet: " +
        listOfNotNull(what, called).joinToString(" ") +
        ", which it uses, is no longer here. Restore that first, or make one with that name.",
), Refusal {

    /**
     * "missing" joins what and called like the message does; "missingName" is the name to restore
     * first, falling back to what when no name is given.
     */
    override val arguments: Map<String, String>
        get() = mapOf(
            "kind" to kind,
            "name" to name,
            "missing" to listOfNotNull(what, called).joinToString(" "),
            "missingName" to (called ?: what),
        )
}

package io.telrarel.orknux.server.obj

/**
 * A nested ("anonymous") property defined inline within a compound property — a sub-field that
 * exists only under its parent. It can be a primitive, a reference to another object, or itself
 * nest further ([properties]).
 */
data class InlineProperty(
    val name: String,
    val kind: PropertyKind,
    val refObjectId: Long? = null,
    val elementKind: PropertyKind? = null,
    val description: String? = null,
    val properties: List<InlineProperty>? = null,
) {
    /** Converts this inline property to an [ObjectProperty], its nested properties written as JSON. */
    fun asProperty(): ObjectProperty = ObjectProperty(
        name,
        kind,
        refObjectId,
        elementKind,
        description,
        InlineShapes.write(properties),
    )
}

package io.telrarel.orknux.server.obj

/** One property of an object, as clients read it, with its inline shape unpacked. */
data class ObjectPropertyView(
    val name: String,
    val kind: PropertyKind,
    val refObjectId: Long?,
    val elementKind: PropertyKind?,
    val description: String?,
    val properties: List<InlineProperty>,
) {
    /**
     * A property with no inline shape reads as an empty list, never null.
     */
    constructor(property: ObjectProperty) : this(
        property.name, property.kind, property.refObjectId, property.elementKind, property.description, property.inline().orEmpty(),
    )
}

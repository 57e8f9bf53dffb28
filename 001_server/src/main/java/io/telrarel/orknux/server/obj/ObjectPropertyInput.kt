package io.telrarel.orknux.server.obj

/** One property of an object, as it is sent in; [properties] is a compound property's inline shape. */
data class ObjectPropertyInput(
    val name: String,
    val kind: PropertyKind,
    val refObjectId: Long? = null,
    val elementKind: PropertyKind? = null,
    val description: String? = null,
    val properties: List<InlineProperty>? = null,
)

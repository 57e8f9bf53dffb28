package io.telrarel.orknux.server.obj

/**
 * Parsed inline shape of this property — null if it has none or it can't be read.
 */
fun ObjectProperty.inline(): List<InlineProperty>? = InlineShapes.read(inlineProperties)

/** Every [refObjectId] reachable in this property's shape — the top-level ref plus any nested in
 *  its (compound) inline shape. Recursive, since compound sub-fields can themselves nest. */
fun ObjectProperty.references(): Set<Long> = buildSet {
    // The own ref and the refs nested in the shape are merged, so an id used at both levels
    // appears once.
    refObjectId?.let { add(it) }
    addAll(InlineShapes.references(inline()))
}

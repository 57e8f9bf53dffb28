/*
 * Casts both values to Triples and compares them by the natural String order of their first
 * components.
 */
package io.telrarel.orknux.server.research

// Orders triples by their first component.
internal class UntouchedSingleComparator1<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        // A value that is not a Triple throws ClassCastException here.
        val step = a as Triple<String, *, *>
        val stepOther = b as Triple<String, *, *>
        return step.first.compareTo(stepOther.first)
    }
}

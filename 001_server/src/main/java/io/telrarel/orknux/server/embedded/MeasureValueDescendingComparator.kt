/*
 * Orders map entries by their comparable value, largest first; null values come last.
 */
package io.telrarel.orknux.server.embedded

class MeasureValueDescendingComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Map.Entry<*, *>).value as Comparable<Any>?,
        (a as Map.Entry<*, *>).value as Comparable<Any>?)
}

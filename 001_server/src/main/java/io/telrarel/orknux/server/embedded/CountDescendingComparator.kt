/*
 * Orders map entries by their Int value, highest count first; null values sort last.
 */
package io.telrarel.orknux.server.embedded

class CountDescendingComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Map.Entry<*, *>).value as Int?,
        (a as Map.Entry<*, *>).value as Int?)
}

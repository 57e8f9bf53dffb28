/*
 * Breaks ties left by the previous comparator using the second component of each map entry's Pair
 * key; null components sort before non-null ones.
 */
package io.telrarel.orknux.server.embedded

class SecondKeyThenComparator(
    private val previous: Comparator<Any?>,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val comparison = previous.compare(a, b)
        if (comparison != 0) return comparison
        val secondA = ((a as Map.Entry<*, *>).key as Pair<*, *>).second as Comparable<Any>?
        val secondB = ((b as Map.Entry<*, *>).key as Pair<*, *>).second as Comparable<Any>?
        return compareValues(secondA, secondB)
    }
}

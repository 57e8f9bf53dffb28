/*
 * Breaks ties left by the previous comparator using the first component of each map entry's Pair
 * key; keys are cast only on a tie.
 */
package io.telrarel.orknux.server.embedded

class FirstKeyThenComparator(
    private val previous: Comparator<Any?>,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val comparison = previous.compare(a, b)
        if (comparison != 0) return comparison
        val firstA = ((a as Map.Entry<*, *>).key as Pair<*, *>).first as Comparable<Any>?
        val firstB = ((b as Map.Entry<*, *>).key as Pair<*, *>).first as Comparable<Any>?
        return compareValues(firstA, firstB)
    }
}

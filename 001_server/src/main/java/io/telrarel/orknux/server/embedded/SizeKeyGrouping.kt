/*
 * Keys each index group by its size, so groups of equal length share one bucket.
 */
package io.telrarel.orknux.server.embedded

class SizeKeyGrouping(
    private val source: Iterable<List<Int>>,
) : Grouping<List<Int>, Int> {

    override fun sourceIterator(): Iterator<List<Int>> = source.iterator()

    override fun keyOf(element: List<Int>): Int = element.size
}

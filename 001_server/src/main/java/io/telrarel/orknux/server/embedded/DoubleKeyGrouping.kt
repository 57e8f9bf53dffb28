/*
 * Groups doubles by their own value, so only equal numbers share one key.
 */
package io.telrarel.orknux.server.embedded

class DoubleKeyGrouping(
    private val source: Iterable<Double>,
) : Grouping<Double, Double> {

    override fun sourceIterator(): Iterator<Double> = source.iterator()

    override fun keyOf(element: Double): Double = element
}

/*
 * Keys measured elements by width and height, each rounded through SvgMeasure.roundTo with the
 * same factor and decimals, so sizes that round alike share one group.
 */
package io.telrarel.orknux.server.embedded

class DimensionKeyGrouping(
    private val source: Iterable<SvgGeometry.Measured>,
    private val factor: Double,
    private val decimals: Int,
) : Grouping<SvgGeometry.Measured, Pair<Double, Double>> {

    override fun sourceIterator(): Iterator<SvgGeometry.Measured> = source.iterator()

    override fun keyOf(element: SvgGeometry.Measured): Pair<Double, Double> = SvgMeasure.roundTo(
        factor, decimals, element.box.width,
    ) to SvgMeasure.roundTo(factor, decimals, element.box.height)
}

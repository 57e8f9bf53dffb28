/*
 * Applies SvgMeasure.roundTo with fixed factor and decimals as a function value.
 */
package io.telrarel.orknux.server.embedded

internal class SvgMeasureRounder(
    private val factor: Double,
    private val decimals: Int,
) : (Double) -> Double {

    override fun invoke(p1: Double): Double = SvgMeasure.roundTo(factor, decimals, p1)
}

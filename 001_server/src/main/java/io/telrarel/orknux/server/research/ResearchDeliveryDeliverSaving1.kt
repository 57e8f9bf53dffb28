/*
 * Function value that turns a research image into its link through the companion's linkOf.
 */
package io.telrarel.orknux.server.research

internal class ResearchDeliveryDeliverSaving1(private val receiver: ResearchDelivery.Companion) : (ResearchImage) -> String {
    override fun invoke(image: ResearchImage): String = receiver.linkOf(image)
}

/*
 * Function value that turns a research image into its name through the companion's nameOf.
 */
package io.telrarel.orknux.server.research

internal class ResearchDeliveryDeliverSavingPage1(private val receiver: ResearchDelivery.Companion) : (ResearchImage) -> String {
    override fun invoke(image: ResearchImage): String = receiver.nameOf(image)
}

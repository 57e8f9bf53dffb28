package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A harmonize strength that is out of range; it is a fraction that never reaches 0 or 1. The refused value is passed as "strength"; the message names the range.
 */
class ImageHarmonizeStrengthOutOfRangeException(val strength: Double) :
    RuntimeException("$strength is not a strength to harmonize a picture with. Choose between $MIN_HARMONIZE_STRENGTH and $MAX_HARMONIZE_STRENGTH."),
    Refusal {
    /**
     * The map keeps a Double, so a fraction such as 0.35 reaches the client as given.
     */
    override val arguments: Map<String, Double> get() = mapOf("strength" to strength)
}

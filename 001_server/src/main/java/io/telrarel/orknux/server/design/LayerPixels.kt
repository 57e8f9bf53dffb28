package io.telrarel.orknux.server.design

/**
 * Layer with its PNG bytes. Equality is by identity, not by content.
 */
data class LayerPixels(
    val name: String?,
    val visible: Boolean,
    val picture: Boolean,
    val png: ByteArray
) {
    /**
     * Two layers with identical bytes are still unequal.
     */
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Identity hash keeps hashCode consistent with identity equals.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}

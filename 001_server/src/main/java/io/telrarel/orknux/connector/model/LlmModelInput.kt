package io.telrarel.orknux.connector.model

import java.math.BigDecimal

/** A model to add under a provider, or the changes to one; on an update a null leaves the field as it is. */
data class LlmModelInput(
    val providerId: Long? = null,
    val name: String? = null,
    val modelId: String? = null,
    val kind: ModelKind? = null,
    val contextWindow: Int? = null,
    val takesNegativePrompt: Boolean? = null,
    val editMask: EditMask? = null,
    val inputPrice: BigDecimal? = null,
    val cachedInputPrice: BigDecimal? = null,
    val cacheWritePrice: BigDecimal? = null,
    val outputPrice: BigDecimal? = null,
)

package io.telrarel.orknux.connector.model

import java.math.BigDecimal

/** A model as the rest of the server and GraphQL's `Model` read it; [workspaceId] is its provider's. */
data class LlmModelView(
    val id: Long,
    val name: String,
    val kind: ModelKind,
    val workspaceId: Long,
    val providerId: Long,
    val enabled: Boolean,
    val contextWindow: Int?,
    /** The provider's own name for it. */
    val modelId: String,
    val takesNegativePrompt: Boolean,
    val editMask: EditMask?,
    val inputPrice: BigDecimal?,
    val cachedInputPrice: BigDecimal?,
    val cacheWritePrice: BigDecimal?,
    val outputPrice: BigDecimal?,
    val tokenLimit: Double?,
    val resetInterval: ResetInterval?,
    val requestsPerMinute: Int?,
    val answerLimitMinutes: Int?,
    val throttleTokensPerSecond: Double?,
    val throttleRequestsPerSecond: Double?,
    val acceptRetryAfter: Boolean,
) {
    /**
     * Builds the view of a saved model. The entity holds only its provider's id, so the caller
     * passes the provider's workspace in. A model not yet saved has no id, and the constructor
     * then fails with IllegalArgumentException rather than giving a view with none.
     */
    constructor(model: LlmModel, workspaceId: Long) : this(
        id = requireNotNull(model.id),
        name = model.name,
        kind = model.kind,
        workspaceId = workspaceId,
        providerId = model.providerId,
        enabled = model.enabled,
        contextWindow = model.contextWindow,
        modelId = model.modelId,
        takesNegativePrompt = model.takesNegativePrompt,
        editMask = model.editMask,
        inputPrice = model.inputPrice,
        cachedInputPrice = model.cachedInputPrice,
        cacheWritePrice = model.cacheWritePrice,
        outputPrice = model.outputPrice,
        tokenLimit = model.tokenLimit,
        resetInterval = model.resetInterval,
        requestsPerMinute = model.requestsPerMinute,
        answerLimitMinutes = model.answerLimitMinutes,
        throttleTokensPerSecond = model.throttleTokensPerSecond,
        throttleRequestsPerSecond = model.throttleRequestsPerSecond,
        acceptRetryAfter = model.acceptRetryAfter,
    )
}

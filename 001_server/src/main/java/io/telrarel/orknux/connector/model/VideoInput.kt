package io.telrarel.orknux.connector.model

/** What is said when a model is sent a video it or its provider can't take. */
object VideoInput {
    /**
     * Whether [provider] carries video to [model]. [ModelChatClient] carries a turn's words and
     * pictures ([ChatTurn]) and no video, so never.
     */
    fun carried(provider: ModelProvider, model: LlmModel): Boolean = false

    /**
     * Said when the model itself takes no video.
     */
    fun notTaken(model: String): String = "$model watches no video; choose a model that does, or describe it"

    /**
     * Said when the model could watch video but its provider does not carry it.
     */
    fun notCarried(model: String, provider: String): String =
        "$provider carries no video to its models, so $model can't watch it"
}

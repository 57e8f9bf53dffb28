package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The model is missing, not a chat model, or neither the workspace's own nor one a shared provider
 * lends it, so an agent cannot think with it.
 */
class AgentModelUnusableException(val modelId: Long) :
    RuntimeException("Model $modelId is not a chat model this workspace may use, so an agent cannot think with it"), Refusal {
    /**
     * Only the id is passed on. The one message covers all three reasons, so the refusal never
     * says which one applied.
     */
    override val arguments = mapOf("modelId" to modelId)
}

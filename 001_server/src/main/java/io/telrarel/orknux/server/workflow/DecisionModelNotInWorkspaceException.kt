package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A decision node names a model that is not one of the workspace's decision or chat
 * models, so it cannot be asked.
 */
class DecisionModelNotInWorkspaceException(val id: Long) :
    RuntimeException(
        "Model $id is not one of this workspace's decision or chat models, so a decision " +
            "node cannot ask it",
    ),
    Refusal {
    /**
     * The id is passed along as an argument so the refusal can name the model that was rejected.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

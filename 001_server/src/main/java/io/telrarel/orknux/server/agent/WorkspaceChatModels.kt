package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.sharing.WorkspaceSharing
import org.springframework.stereotype.Component

/**
 * What a workspace is allowed to chat with.
 *
 * A chat model the workspace owns, or one whose provider is lent to it by
 * another workspace.
 */
@Component
class WorkspaceChatModels(
    private val models: ModelService,
    private val sharing: WorkspaceSharing,
) {
    /**
     * Returns null when the model is missing, is not a chat model, or belongs to another workspace
     * whose provider is not lent here.
     */
    fun usable(workspaceId: Long, modelId: Long): LlmModelView? =
        models.model(modelId)?.takeIf {
            // Kind is checked first, so sharing is consulted only for chat models the workspace
            // does not own.
            it.kind == ModelKind.CHAT &&
                (it.workspaceId == workspaceId || sharing.providerLentTo(workspaceId, it.providerId))
        }
}

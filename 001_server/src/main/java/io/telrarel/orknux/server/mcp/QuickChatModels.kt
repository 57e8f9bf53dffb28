package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.workspace.Workspace
import org.springframework.stereotype.Service

/**
 * Finds the chat model a quick-chat call runs: the one pinned in [Workspace.quickChatModelId],
 * or, when any model is allowed, the first enabled chat model of the workspace.
 */
@Service
class QuickChatModels(private val models: ModelService) {

    /** The model id this workspace answers with, or `null` when none applies. */
    fun of(workspace: Workspace): Long? {
        // A pinned model wins even when quickChatModelAny is set, and its enabled state or kind is
        // not checked here.
        workspace.quickChatModelId?.let { return it }
        // Without a pin, any model is used only when allowed; otherwise no model applies.
        if (!workspace.quickChatModelAny) return null
        // Fails on a workspace that has not been saved yet.
        val workspaceId = requireNotNull(workspace.id)
        // Null when no enabled chat model exists.
        return models.models(workspaceId).firstOrNull { it.kind == ModelKind.CHAT && it.enabled }?.id
    }
}

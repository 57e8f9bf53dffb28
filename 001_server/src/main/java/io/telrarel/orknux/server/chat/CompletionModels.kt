package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.workspace.Workspace

import org.springframework.stereotype.Service

/**
 * Which chat model a conversation answers with. A workspace picks one; the installation default
 * backs the ones that opt into it.
 */
@Service
class CompletionModels(private val settings: InstallationSettings, private val models: ModelService) {

    /** The model this workspace answers with, or null when neither it nor the default names one. */
    fun of(workspace: Workspace): Long? =
        workspace.completionModelId ?: if (workspace.completionModelDefault) installations() else null

    /**
     * The installation default, if it still names a chat model; a default pointing at any other
     * kind of model counts as none.
     */
    private fun installations(): Long? = settings.chatCompletionModel()
        ?.takeIf { models.model(it)?.kind == ModelKind.CHAT }
}

// PLACEHOLDER until issue 14 merges: stands for EditorChatFiles.kt, which issue 14 brings into the build
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.connector.model.ChatTurn
import org.springframework.stereotype.Component

/** The words of an editor chat's turns as a model reads them; files are left to EditorChatFiles.kt. */
@Component
class EditorChatFiles {
    fun turns(workspaceId: Long, asker: String, said: List<EditorChatTurn>): List<ChatTurn> =
        said.filter { it.content.isNotBlank() }.map {
            ChatTurn(if (it.role.equals("assistant", ignoreCase = true)) "assistant" else "user", it.content.trim())
        }
}

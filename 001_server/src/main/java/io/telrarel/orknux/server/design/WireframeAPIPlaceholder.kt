// PLACEHOLDER until WireframeAPI.kt joins the build
package io.telrarel.orknux.server.design

import org.springframework.stereotype.Component

/** Finds no wireframe until the wireframes join the build, so the editor's asks about one are not found. */
@Component
class WireframeAPI {
    fun find(id: Long): Wireframe = throw WireframeNotFoundException(id)

    fun askWireframe(id: Long, modelId: Long, messages: List<WireframeChatTurnInput>): WireframeAnswerView =
        throw WireframeNotFoundException(id)
}

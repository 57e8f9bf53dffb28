// PLACEHOLDER until ComponentRevisionRepository.kt joins the build
package io.telrarel.orknux.server.revision

import org.springframework.stereotype.Component

/** No revisions are kept yet, so no component has any. */
@Component
class ComponentRevisionRepository {
    fun idsNewestFirst(kind: ComponentRevisionKind, componentId: Long): List<Long> = emptyList()
}

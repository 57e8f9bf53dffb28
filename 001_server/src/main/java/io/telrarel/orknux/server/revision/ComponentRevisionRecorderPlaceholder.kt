// PLACEHOLDER until ComponentRevisionRecorder.kt joins the build (it needs issue 18's publications)
package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.design.DesignDocument
import io.telrarel.orknux.server.diagram.Diagram

/** Not a bean here, so its users go without revisions. */
class ComponentRevisionRecorder {
    fun saved(diagram: Diagram, snapshot: () -> String) = Unit

    fun saved(document: DesignDocument) = Unit

    fun forget(kind: ComponentRevisionKind, componentId: Long) = Unit
}

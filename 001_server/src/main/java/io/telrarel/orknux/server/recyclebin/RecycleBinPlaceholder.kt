// PLACEHOLDER until RecycleBin.kt joins the build (it needs issues 17 and 18's workflow classes and the issue tracker)
package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.design.Wireframe
import io.telrarel.orknux.server.diagram.Diagram
import org.springframework.stereotype.Service

/** Keeps nothing until the recycle bin joins the build. */
@Service
class RecycleBin {
    fun bin(diagram: Diagram, drawing: String) = Unit

    fun bin(wireframe: Wireframe, snapshot: String) = Unit
}

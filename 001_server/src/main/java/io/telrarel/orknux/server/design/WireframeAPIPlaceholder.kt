// PLACEHOLDER until WireframeAPI.kt joins the build
package io.telrarel.orknux.server.design

import org.springframework.stereotype.Component

/** Stands for WireframeAPI for the recycle bin: nothing bins a wireframe before WireframeAPI joins the build, so none comes back. */
@Component
class WireframeAPI {
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): Unit =
        throw UnsupportedOperationException("A wireframe cannot be restored in this build")
}

// PLACEHOLDER until PictureBin.kt joins the build
package io.telrarel.orknux.server.workflow

import org.springframework.stereotype.Component

/** Stands for PictureBin for the recycle bin: nothing bins a picture before PictureBin joins the build, so none comes back. */
@Component
class PictureBin {
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): Unit =
        throw UnsupportedOperationException("A picture cannot be restored in this build")
}

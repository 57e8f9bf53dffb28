// PLACEHOLDER until SheetAPI.kt joins the build
package io.telrarel.orknux.server.design

import org.springframework.stereotype.Component

/** Stands for SheetAPI for the recycle bin: nothing bins a sheet before SheetAPI joins the build, so none comes back. */
@Component
class SheetAPI {
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): Unit =
        throw UnsupportedOperationException("A sheet cannot be restored in this build")
}

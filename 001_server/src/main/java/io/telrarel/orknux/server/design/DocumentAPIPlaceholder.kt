// PLACEHOLDER until DocumentAPI.kt joins the build
package io.telrarel.orknux.server.design

import org.springframework.stereotype.Component

/** Stands for DocumentAPI for the recycle bin and revisions: no document is binned or revised before DocumentAPI joins the build, so none comes back. */
@Component
class DocumentAPI {
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): Unit =
        throw UnsupportedOperationException("A document cannot be restored in this build")

    fun restore(id: Long, snapshot: String): Unit =
        throw UnsupportedOperationException("A document cannot be restored in this build")
}

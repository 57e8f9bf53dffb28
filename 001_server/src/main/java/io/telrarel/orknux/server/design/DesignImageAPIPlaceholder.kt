// PLACEHOLDER until DesignImageAPI.kt joins the build
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.workflow.ArtifactView
import org.springframework.stereotype.Component

/** Keeps no picture until the design images join the build: an imported document's pictures are left out. */
@Component
class DesignImageAPI {
    fun importDesignImage(input: ImportDesignImageInput): ArtifactView =
        throw DesignImageRefusedException("design images are not in the build yet")
}

// PLACEHOLDER until issue 18 merges
package io.telrarel.orknux.server.workflow

import org.springframework.stereotype.Component

/** The workspace's saved artifacts; until the workflows issue joins the build, there are none. */
@Component
class SavedArtifactRepository {
    fun findByIdOrNull(id: Long): SavedArtifact? = null
}

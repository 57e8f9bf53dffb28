// PLACEHOLDER until issue 18 merges
package io.telrarel.orknux.server.workflow

/** A file saved in a workspace, known as SAVED-n. */
class SavedArtifact(
    val id: Long? = null,
    val workspaceId: Long = 0,
    val name: String = "",
    val location: String = "",
)

package io.telrarel.orknux.server.workflow

/** Where a stored artifact lives, its content type and how it is viewed. */
data class StoredArtifact(val location: String, val contentType: String, val view: ArtifactView)

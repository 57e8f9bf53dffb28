package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** The entries under a path of a workspace. */
@Serializable
data class DirectoryListing(
    val path: String,
    val entries: List<FileEntry>,
    val truncated: Boolean = false,
)

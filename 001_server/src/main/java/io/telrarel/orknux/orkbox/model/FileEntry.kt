package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** One file, directory or link of a workspace. */
@Serializable
data class FileEntry(
    val path: String,
    val type: String,
    val size: Long? = null,
    val mode: String? = null,
    val modifiedAt: String? = null,
    val target: String? = null,
)

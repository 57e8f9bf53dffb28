package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** One edit: the text found (or a range of lines) and what replaces it. */
@Serializable
data class Edit(
    val oldText: String? = null,
    val newText: String = "",
    val replaceAll: Boolean = false,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val regex: Boolean = false,
)

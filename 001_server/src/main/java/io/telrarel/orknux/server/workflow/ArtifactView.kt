/*
 * Holds one artifact's display fields as an immutable value, with equality and copy provided by
 * the data class; matches stops at the first field that contains the text, and a null name counts
 * as no match.
 */
package io.telrarel.orknux.server.workflow

import java.time.OffsetDateTime

/**
 * Optional links, drawing details and catalogue or hosting references default to null, so callers
 * set only those that apply.
 */
data class ArtifactView(
    val id: String,
    val kind: ArtifactKind,
    val source: String,
    val sourcePath: String,
    val prompt: String,
    val filename: String,
    val contentType: String,
    val sizeBytes: Long,
    val url: String,
    val previewUrl: String? = null,
    val drawnAt: String,
    val at: OffsetDateTime,
    val drawnWith: ArtifactDrawing? = null,
    val name: String? = null,
    val versionOf: String? = null,
    val draft: String? = null,
    val draftUrl: String? = null,
    val catalogId: String? = null,
    val catalogName: String? = null,
    val hostedAs: String? = null,
    val hostOf: String? = null,
) {
    /** Case-insensitive search over the prompt, the filename and the name. */
    fun matches(looking: String): Boolean =
        prompt.contains(looking, ignoreCase = true)
            || filename.contains(looking, ignoreCase = true)
            || name?.contains(looking, ignoreCase = true) == true
}

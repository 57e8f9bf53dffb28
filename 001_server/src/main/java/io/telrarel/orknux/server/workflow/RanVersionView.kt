package io.telrarel.orknux.server.workflow

/**
 * The version + draft label shown on a node body. `draft=true` when the body was driven by an
 * unpublished workflow draft or the workflow's agent (never a publication).
 *
 * `editedSince` is true only when this exact reflected version is itself a published row and the
 * owning draft has been edited since it was published. It describes this version, not whether it
 * is the latest. `newestPublishedAt` is optional contextual info about the workflow's newest
 * published version. Both default false/null.
 */
data class RanVersionView(
    val draft: Boolean,
    val publicationId: Long? = null,
    val publishedAt: String? = null,
    val publishedBy: String? = null,
    val current: Boolean = true,
    val editedSince: Boolean = false,
    val newestPublishedAt: String? = null,
)

package io.telrarel.orknux.server.diagram

/** Raw source of one [DiagramSourceKind] for the diagram-source view. */
data class DiagramSourceView(
    val kind: DiagramSourceKind,
    /** Where the source came from. */
    val source: String,
    /** The source text, or null when this kind isn't configured / a fetch failed. */
    val body: String?,
    /** When the snapshot was fetched, null when [body] is null. */
    val fetchedAt: String?,
    /** Body came from the cached snapshot because the last refresh failed. */
    val stale: Boolean,
    /** Set when refresh failed; null on success or when not configured. */
    val failed: String?,
    /** Whether this kind was configured at all. */
    val configured: Boolean,
)

package io.telrarel.orknux.shell

/**
 * The version on offer.
 *
 * @param version the version string, straight from the server.
 * @param publishedAt the server's own timestamp for when this version was published.
 * @param changelog the text the server offered with this version, or {@code null} when it offered none.
 * @param file what to fetch.
 * @param withdrawnCurrent a withdrawn version reported with this offer, or {@code null}.
 */
data class Offer(
    val version: String,
    val publishedAt: String?,
    val changelog: String?,
    val file: OfferedFile,
    val withdrawnCurrent: String?,
)

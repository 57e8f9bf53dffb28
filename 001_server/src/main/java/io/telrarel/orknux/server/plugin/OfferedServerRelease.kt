/*
 * Immutable value describing an offered server release, including its jar location, SHA-256 digest
 * and size.
 */
package io.telrarel.orknux.server.plugin

data class OfferedServerRelease(
    val version: String,
    val publishedAt: String,
    val changelog: String,
    val jarUrl: String,
    val sha256: String,
    val size: Long,
)

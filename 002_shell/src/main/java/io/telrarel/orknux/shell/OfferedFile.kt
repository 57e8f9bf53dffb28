package io.telrarel.orknux.shell

/**
 * One file the updates API offers for a platform: where to download it, and the
 * checksum, size and signature to check it against.
 */
data class OfferedFile(
    val platform: String,
    val fileName: String,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val signature: String,
)

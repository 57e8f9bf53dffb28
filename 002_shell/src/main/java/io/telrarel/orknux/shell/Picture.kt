package io.telrarel.orknux.shell

/** An image's bytes and content type. */
class Picture(val bytes: ByteArray, val contentType: String) {
    /**
     * Computed from the content type on every read.
     */
    val extension: String get() = Pictures.extensionOf(contentType)

    /** Dimensions read from the bytes, or null when they cannot be read. */
    val size: Pair<Int, Int>? by lazy { Pictures.dimensions(bytes) }
}

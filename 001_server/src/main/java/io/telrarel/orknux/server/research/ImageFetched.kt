package io.telrarel.orknux.server.research

/** Result of trying to download an image, with the reason it failed, if it did. */
sealed interface ImageFetched {
    /** The image itself, plus the content type reported for it. */
    class Fetched(val bytes: ByteArray, val contentType: String?) : ImageFetched
    /** Could not be downloaded; [reason] tells why. */
    data class Unfetched(val reason: String) : ImageFetched
}

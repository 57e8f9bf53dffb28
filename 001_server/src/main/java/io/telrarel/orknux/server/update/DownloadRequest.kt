package io.telrarel.orknux.server.update

import java.net.URI

/** A download to stream to a caller-owned sink. */
class DownloadRequest(
    /** First URI to download. */
    val start: URI,
    /** Headers to send for each URI. */
    val headersFor: (URI) -> Map<String, String>,
    val limit: Long,
    val tooLarge: () -> RuntimeException,
    val refused: (code: Int, uri: URI) -> RuntimeException,
)

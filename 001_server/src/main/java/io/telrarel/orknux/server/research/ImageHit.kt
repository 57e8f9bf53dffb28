package io.telrarel.orknux.server.research

/** An image found on a page, with its caption when known. */
data class ImageHit(val url: String, val caption: String?, val page: String?)

package io.telrarel.orknux.server.research

/** Result of reading one url: readable text or the reason it could not be read. */
sealed interface PageRead {
    /**
     * Success case; images defaults to empty when the page had none.
     */
    data class Read(val title: String?, val text: String, val images: List<ImageHit> = emptyList()) : PageRead
    /**
     * Failure case; carries only the reason, never partial text.
     */
    data class Unread(val reason: String) : PageRead
}

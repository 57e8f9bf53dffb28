package io.telrarel.orknux.server.diagram

/**
 * The forms a diagram can be exported as.
 */
enum class DiagramFormat(
    /** In `/api/diagrams/{id}/export/{key}`. */
    val key: String,
    val contentType: String,
    /** After the name of the diagram — `Checkout flow.png`. */
    val extension: String,
    /** Carries text, not a picture's bytes. */
    val text: Boolean,
) {
    /**
     * `text` decides whether the response names a UTF-8 charset.
     */
    PNG("png", "image/png", "png", false),
    SVG("svg", "image/svg+xml", "svg", true),
    PDF("pdf", "application/pdf", "pdf", false),
    /**
     * The key `mermaid` differs from the `mmd` extension, so URLs use the key and file names use
     * the extension.
     */
    MERMAID("mermaid", "text/plain", "mmd", true),
    JSON("json", "application/json", "json", true),
    ;

    /**
     * Keys are lowercase, so the given key is lowercased and trimmed before matching, and a null
     * key matches nothing.
     */
    companion object {
        /** The format with the given `key`, ignoring case and surrounding blanks — `null` if there is none. */
        fun byKey(key: String?): DiagramFormat? = entries.firstOrNull { it.key == key?.trim()?.lowercase() }
    }
}

/*
 * Parses orientation names case-insensitively after trimming; unknown or null input gives null.
 */
package io.telrarel.orknux.server.design

/** A page orientation. */
enum class DocumentOrientation {
    PORTRAIT, LANDSCAPE;

    companion object {
        fun of(asked: String?): DocumentOrientation? = entries.find { it.name.equals(asked?.trim(), true) }
    }
}

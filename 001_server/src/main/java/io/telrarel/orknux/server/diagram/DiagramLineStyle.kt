package io.telrarel.orknux.server.diagram

import java.util.Locale

/**
 * How the line is drawn. Solid is the ordinary connection; a dashed line is
 * optional, asynchronous, a dependency or a realisation; a dotted line is a
 * weaker link still.
 */
enum class DiagramLineStyle(
    val key: String,
    val said: String,
) {
    /**
     * The key is the stored form read back by byKey, so renaming one breaks lookup of saved links.
     */
    SOLID("solid", "a solid line"),
    DASHED("dashed", "a dashed line: optional, asynchronous, a UML dependency or realisation"),
    DOTTED("dotted", "a dotted line: weaker still, a hint of a relation"),
    ;

    companion object {
        /**
         * Matching trims and lowercases in the root locale, so " Dashed " finds DASHED; null or an
         * unknown key gives null, never an exception.
         */
        fun byKey(key: String?): DiagramLineStyle? =
            entries.firstOrNull { it.key == key?.trim()?.lowercase(Locale.ROOT) }
    }
}

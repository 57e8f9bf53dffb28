package io.telrarel.orknux.server.design

/**
 * The languages a page can be translated into, by code, with their names.
 */
object TranslationLanguages {

    /**
     * A linked map, so the languages keep the order written here wherever they are listed.
     */
    val NAMES = linkedMapOf(
        "en" to "English",
        "pl" to "Polish",
        "de" to "German",
        "fr" to "French",
        "es" to "Spanish",
        "it" to "Italian",
        "pt" to "Portuguese",
        "nl" to "Dutch",
        "cs" to "Czech",
        "uk" to "Ukrainian",
    )

    /**
     * The code of the language asked for, trimmed and in lower case, or nothing when it is not
     * one of [NAMES].
     */
    fun of(asked: String?): String? = asked?.trim()?.lowercase()?.takeIf { it in NAMES }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A selection was asked to be translated into a language that isn't offered. */
class DocumentTranslationLanguageException(val asked: String) :
    RuntimeException("A selection is translated into ${TranslationLanguages.NAMES.keys.joinToString(", ")}, not $asked"),
    Refusal {
    /**
     * Only the asked language travels as an argument; the offered ones appear in the exception
     * message alone.
     */
    override val arguments: Map<String, String>
        get() = mapOf("asked" to asked)
}

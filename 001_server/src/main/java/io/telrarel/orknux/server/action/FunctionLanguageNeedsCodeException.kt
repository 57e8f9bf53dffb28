/*
 * Refusal for switching a function's language without code written in the target language.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Changing a function's language needs code written in that language.
 */
class FunctionLanguageNeedsCodeException(
    val name: String,
    val language: CodeLanguage,
) : RuntimeException(
    "$name can only become ${language.spoken} with code written in ${language.spoken}: " +
        "a function's language and its code are saved together",
),
    Refusal {
    /**
     * The language is passed as its `spoken` text, the same form the message shows.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name, "language" to language.spoken)
}

package io.telrarel.orknux.server.command

import io.telrarel.orknux.server.graphql.Refusal

/** The block's language is not one this server can run. */
class CommandLanguageUnrunnableException(val language: String) :
    RuntimeException("A block tagged \"$language\" cannot be run on this server."),
    Refusal {
    /**
     * The language tag is passed on as a named argument so the refusal can show it without parsing
     * the message.
     */
    override val arguments: Map<String, String> get() = mapOf("language" to language)
}

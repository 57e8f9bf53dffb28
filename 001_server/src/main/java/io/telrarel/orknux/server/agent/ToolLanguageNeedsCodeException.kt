package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.graphql.Refusal

/** Changing a tool's language needs code written in that language. */
class ToolLanguageNeedsCodeException(val name: String, val language: CodeLanguage) :
    RuntimeException(
        "$name can only become ${language.spoken} with code written in ${language.spoken}: " +
            "a tool's language and its code are saved together",
    ),
    Refusal {
    /**
     * The spoken form is used so the refusal reads as the message does.
     */
    override val arguments = mapOf("name" to name, "language" to language.spoken)
}

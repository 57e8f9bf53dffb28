package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Built-in functions are brought by Orknux itself, so none of them can be changed here. */
class FunctionBuiltInException(val name: String) :
    RuntimeException("\"$name\" is brought by Orknux itself and cannot be changed here."),
    Refusal {
    /**
     * The key "name" carries the built-in function's name to the Refusal, separately from the
     * message text.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

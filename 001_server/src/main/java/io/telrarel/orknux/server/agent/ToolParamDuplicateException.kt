package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Two parameters of one tool cannot share a name. */
class ToolParamDuplicateException(val name: String) :
    RuntimeException("The parameter \"$name\" is declared twice"), Refusal {
    /**
     * Passes the name declared twice as "name"; nothing else is reported.
     */
    override val arguments = mapOf("name" to name)
}

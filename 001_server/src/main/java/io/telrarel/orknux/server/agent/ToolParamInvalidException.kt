/*
 * Refuses a parameter name, quoting it in the message and exposing it under "name".
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class ToolParamInvalidException(
    val name: String,
) : RuntimeException("\"$name\" is not a name a parameter can have"),
    Refusal {
    override val arguments = mapOf("name" to name)
}

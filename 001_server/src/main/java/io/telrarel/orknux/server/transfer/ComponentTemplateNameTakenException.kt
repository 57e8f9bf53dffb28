package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.graphql.Refusal

/** A template is saved under a name the library holds, without being asked to replace it. */
class ComponentTemplateNameTakenException(val name: String) :
    RuntimeException("The library already holds a template called $name; replace it or choose another name."),
    Refusal {
    /**
     * The taken name, so that a client can put it into its own message.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

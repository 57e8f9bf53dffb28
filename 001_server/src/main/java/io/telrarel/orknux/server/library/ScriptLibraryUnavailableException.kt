package io.telrarel.orknux.server.library

import io.telrarel.orknux.server.graphql.Refusal

/** A library could not be made from the package asked for, and [reason] says why. */
class ScriptLibraryUnavailableException(val name: String, val reason: String) :
    RuntimeException("The library $name cannot be added: $reason"), Refusal {
    /**
     * The name and reason are reported separately, so a client need not parse the message.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("name" to name, "reason" to reason)
}

package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A setting of an action holds a `{{...}}` placeholder where only a plain value is read. */
class ActionHoldsPlaceholderException(val setting: String) :
    RuntimeException("The $setting holds a {{...}} placeholder, which is not filled in there: give it a plain value"), Refusal {
    /**
     * The setting goes out on its own, so a client need not parse the message.
     */
    override val arguments: Map<String, String> get() = mapOf("setting" to setting)
}

package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The function a webhook consults does not answer in booleans.
 */
class TriggerWebhookAuthFunctionNotBooleanException(val name: String) :
    RuntimeException("$name does not answer true or false. A webhook is authenticated by a function that says yes or no."), Refusal {
    /**
     * Lets a refusal message be rebuilt from the function's name, the one value that varies.
     */
    override val arguments get() = mapOf("name" to name)
}

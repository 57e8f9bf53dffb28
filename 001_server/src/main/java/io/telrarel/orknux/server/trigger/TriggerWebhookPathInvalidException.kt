/*
 * Signals a webhook path that names no place on this installation, such as a full URL.
 */
package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

class TriggerWebhookPathInvalidException(val path: String) :
    RuntimeException("\"$path\" is not a path on this installation. A webhook answers here, so name somewhere here — \"build/finished\", not a URL of your own."), Refusal {
    /**
     * Hands the rejected path over as the "path" argument.
     */
    override val arguments get() = mapOf("path" to path)
}

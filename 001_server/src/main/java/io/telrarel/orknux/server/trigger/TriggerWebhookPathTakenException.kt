/*
 * Signals that another trigger already answers at the requested webhook path.
 */
package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

class TriggerWebhookPathTakenException(val path: String) :
    RuntimeException("Another trigger already answers at /api/webhooks/$path"), Refusal {
    /**
     * The "path" argument holds the path without the /api/webhooks/ prefix.
     */
    override val arguments get() = mapOf("path" to path)
}

/*
 * Signals that a research cannot be restarted while it is still running.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchStillRunningException(val id: Long) :
    RuntimeException("Research $id is still running; it can be restarted once it has finished, failed or been stopped"), Refusal {

    override val arguments = mapOf("id" to id)
}

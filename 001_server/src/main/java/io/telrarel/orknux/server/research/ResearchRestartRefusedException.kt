/*
 * A Refusal whose only argument, reason, also appears in its message.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchRestartRefusedException(val reason: String) :
    RuntimeException("The research cannot be restarted there: $reason"), Refusal {

    override val arguments: Map<String, String>
        get() = mapOf("reason" to reason)
}

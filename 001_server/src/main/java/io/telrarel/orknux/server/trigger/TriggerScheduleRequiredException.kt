package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A scheduled trigger without its schedule. */
class TriggerScheduleRequiredException : RuntimeException("A scheduled trigger needs a cron schedule"), Refusal {
    /**
     * Empty: nothing the caller sent is named in the message.
     */
    override val arguments: Map<String, Any?> get() = emptyMap()
}

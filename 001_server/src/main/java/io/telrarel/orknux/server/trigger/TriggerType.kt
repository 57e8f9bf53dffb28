package io.telrarel.orknux.server.trigger

/** What fires a trigger. */
enum class TriggerType {
    /**
     * A connection trigger fires on a watched connection and acts on its own terminal.
     */
    INCOMING_CONNECTION,
    SCHEDULED,
    /** Something on the outside sends the orchestrator a request, and that starts it. */
    WEBHOOK
}

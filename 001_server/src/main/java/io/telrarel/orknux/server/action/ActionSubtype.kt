package io.telrarel.orknux.server.action

/** How an action does what its [type] says: the function it calls, the HTTP request it makes, a connection's action, or the condition it waits for. */
enum class ActionSubtype(val type: ActionType) {
    /**
     * Each subtype fixes its type: three execute, and only CONDITION waits.
     */
    FUNCTION(ActionType.EXECUTE),
    HTTP_REQUEST(ActionType.EXECUTE),
    CONNECTION(ActionType.EXECUTE),
    CONDITION(ActionType.WAIT),
}

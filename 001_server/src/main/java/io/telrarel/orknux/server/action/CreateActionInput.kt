package io.telrarel.orknux.server.action

/**
 * Input for creating an action. Which fields count follows the subtype: a function and its argument
 * mappings; a URL, method, body and headers; a connection and its action; a condition and how long
 * to wait for it. The type defaults to the subtype's.
 */
data class CreateActionInput(
    val workspaceId: Long,
    val name: String,
    val subtype: ActionSubtype,
    val type: ActionType? = null,
    val description: String? = null,
    val functionId: Long? = null,
    val mappings: List<ArgumentMappingInput>? = null,
    val url: String? = null,
    val method: String? = null,
    val body: String? = null,
    val headers: List<ActionHeaderInput>? = null,
    val connectionId: Long? = null,
    val connectionAction: ConnectionAction? = null,
    val conditionId: Long? = null,
    val timeoutSeconds: Int? = null,
)

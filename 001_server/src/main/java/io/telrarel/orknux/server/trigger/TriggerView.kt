package io.telrarel.orknux.server.trigger

/**
 * A trigger as the API answers about one.
 */
data class TriggerView(
    val id: Long,
    val workspaceId: Long,
    /** The one workflow this trigger starts. */
    val workflowId: Long?,
    val name: String,
    val type: TriggerType,
    /**
     * The terminal a connection trigger goes and performs its action on.
     *
     * This is not one of the connections the trigger watches; those are in
     * [watchedConnectionIds].
     */
    val connectionId: Long?,
    /** What a connection trigger runs when it fires. */
    val action: TriggerAction?,
    /** The connections a connection trigger is watching for. */
    val watchedConnectionIds: List<Long>,
    /** The schedule a scheduled trigger fires on. */
    val cron: String?,
    /** The timezone a scheduled trigger fires in. */
    val timezone: String?,
    /** What a request has to contain for a webhook trigger to take it at its word. */
    val payload: String?,
    val conditionId: Long?,
    val lastFiring: TriggerFiringView?,
    val conditionName: String?,
    val enabled: Boolean,
    val icon: String?,
    /**
     * Where on this installation a webhook is answered — no leading slash,
     * e.g. "build/finished".
     */
    val webhookPath: String?,
    val objectId: Long?,
    val objectName: String?,
    val authType: WebhookAuthType,
    /** For function authentication: which function to consult. */
    val authFunctionId: Long?,
    val authFunctionName: String?,
    /** Where the trigger came from. */
    val source: String,
    val event: String
)

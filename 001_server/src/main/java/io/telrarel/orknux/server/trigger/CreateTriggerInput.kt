package io.telrarel.orknux.server.trigger

/**
 * Input-DTO dla tworzenia Trigger-a.
 */
data class CreateTriggerInput(
    val workspaceId: Long,
    val workflowId: Long? = null,
    val name: String,
    val type: TriggerType,
    val connectionId: Long? = null,
    val action: TriggerAction? = null,
    val watchedConnectionIds: List<Long>? = null,
    val cron: String? = null,
    val timezone: String? = null,
    val payload: String? = null,
    val conditionId: Long? = null,
    val icon: String? = null,
    val webhookPath: String? = null,
    val objectId: Long? = null,
    val authType: WebhookAuthType = WebhookAuthType.NONE,
    val authFunctionId: Long? = null,
    /** Domyślnie włączony. */
    val enabled: Boolean = true,
)

/*
 * Holds the values for updating a trigger: only name is required, and every other field is
 * nullable with a null default, so a caller can supply any subset.
 */
package io.telrarel.orknux.server.trigger

data class UpdateTriggerInput(
	val name: String,
	val type: TriggerType? = null,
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
	val authType: WebhookAuthType? = null,
	val authFunctionId: Long? = null,
	val enabled: Boolean? = null,
)

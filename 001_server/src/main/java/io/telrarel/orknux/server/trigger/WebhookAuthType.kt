/*
 * Two webhook auth modes, NONE and FUNCTION, used by UpdateTriggerInput.authType.
 */
package io.telrarel.orknux.server.trigger

enum class WebhookAuthType {
	NONE,
	FUNCTION,
}

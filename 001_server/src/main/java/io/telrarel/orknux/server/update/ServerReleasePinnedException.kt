package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when an operation would step outside the release pin. */
class ServerReleasePinnedException(val pin: String) : RuntimeException(pinnedSentence(pin)), Refusal {

	/**
	 * The environment variable name is included so the client can point to the setting that holds
	 * the pin.
	 */
	override val arguments get() = mapOf("pin" to pin, "variable" to "ORKNUX_RELEASE_PIN")
}

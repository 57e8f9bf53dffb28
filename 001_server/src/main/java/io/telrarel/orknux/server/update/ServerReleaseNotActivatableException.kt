package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a release cannot be started; [why] tells the reason. */
class ServerReleaseNotActivatableException(val version: String, val why: String) :
	RuntimeException("Server release $version cannot be started: $why"), Refusal {

	/**
	 * Both the version and the reason are exposed, so a client can show why the start was refused.
	 */
	override val arguments get() = mapOf("version" to version, "why" to why)
}

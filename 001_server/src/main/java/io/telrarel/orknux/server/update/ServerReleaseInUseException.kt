package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** The stored release is running or is the chosen one, so it cannot be removed. */
class ServerReleaseInUseException(val version: String) :
	RuntimeException("Server release $version is running or chosen, so it cannot be removed; start another first."),
	Refusal {

	/**
	 * The only argument is the version, so the client can name the release that has to be swapped
	 * out before removal.
	 */
	override val arguments get() = mapOf("version" to version)
}

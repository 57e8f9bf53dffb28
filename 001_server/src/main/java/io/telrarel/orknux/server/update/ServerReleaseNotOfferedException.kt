package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** The release service carries no release of that version. */
class ServerReleaseNotOfferedException(val version: String) :
	RuntimeException("releases.example does not offer server release $version."),
	Refusal {

	/**
	 * The only argument is the version that was requested but not offered.
	 */
	override val arguments get() = mapOf("version" to version)
}

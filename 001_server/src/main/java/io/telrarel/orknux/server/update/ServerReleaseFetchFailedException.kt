package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** Nothing could be fetched from the given host. */
class ServerReleaseFetchFailedException(val host: String?, val why: String) :
	RuntimeException("Nothing was fetched from ${host ?: "that address"}: $why."), Refusal {

	/**
	 * An unknown host is sent as an empty string, because the arguments map holds no nulls; the
	 * message says "that address" in that case.
	 */
	override val arguments get() = mapOf("host" to (host ?: ""), "why" to why)
}

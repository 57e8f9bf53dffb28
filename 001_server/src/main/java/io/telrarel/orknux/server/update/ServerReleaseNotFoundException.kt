package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** Nothing is stored at that id - raised rather than a bare null, so the refusal names what was asked for. */
class ServerReleaseNotFoundException(val id: Long) : RuntimeException("There is no stored server release $id."),
	Refusal {

	/**
	 * The id goes out as a Long, not as text, unlike the string arguments the other refusals use.
	 */
	override val arguments get() = mapOf("id" to id)
}

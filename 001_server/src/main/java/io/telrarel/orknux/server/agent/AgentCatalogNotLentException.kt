/*
 * Refusal for a catalog grant that no other workspace lends this one; arguments exposes the grant
 * under the key "grant".
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class AgentCatalogNotLentException(
	val grant: String,
) : RuntimeException("$grant is not a catalog another workspace shares with this one"), Refusal {
	override val arguments: Map<String, String>
		get() = mapOf("grant" to grant)
}

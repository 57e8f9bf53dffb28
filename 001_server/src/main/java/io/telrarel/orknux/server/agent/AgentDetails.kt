/*
 * Collects an agent's model name, connection names, tools and catalogs and serializes them with
 * Jackson into one string. Tools come from AgentTools under a ceiling from ToolCeilings, and
 * ToolCeilings then splits them, together with specs lent through a ToolShed, into held and
 * findable groups. The same split feeds BuiltInTools.listed, whose text is briefed with the shed's
 * briefing to form the prompt entry.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.chat.BuiltInTools
import io.telrarel.orknux.server.chat.ToolCeilings
import io.telrarel.orknux.server.chat.ToolShed
import io.telrarel.orknux.server.chat.briefedWith
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

@Service
class AgentDetails(
	private val models: LlmModelRepository,
	private val connections: WorkspaceConnectionService,
	private val tools: AgentTools,
	private val mapper: ObjectMapper,
	private val ceilings: ToolCeilings,
) {
	/**
	 * Renders as JSON what the agent is given: its model, system prompt, tools, catalogs and the
	 * names of its connections that belong to its workspace.
	 */
	fun snapshot(
		agent: Agent,
		lent: ToolShed?,
		prompt: String?,
		session: Long? = null,
		modelId: Long? = agent.modelId,
	): String {
		// This is null when there is no model id or no row for it. modelId defaults to the agent's
		// own but may be overridden by the caller.
		val modelName = modelId?.let { models.findByIdOrNull(it)?.name }
		// Connections that are missing or belong to another workspace are dropped silently rather
		// than refused.
		val connectionNames =
			agent.connections.mapNotNull { id ->
				connections.workspaceConnection(id)
					?.takeIf { it.workspaceId == agent.workspaceId }
					?.name
			}
		val ceiling = ceilings.of(agent, modelId)
		val offering = tools.offeringFor(agent, ceiling, session)
		val shed = BuiltInTools.lentTo(agent, lent)
		val lentSpecs = shed?.specs().orEmpty()
		// split gets a callback that recomputes the offering for whatever other ceiling it picks.
		val faces =
			ceilings.split(agent, modelId, offering, lentSpecs) { ceiling ->
				tools.offeringFor(agent, ceiling, session)
			}
		val held = (faces.core + faces.lent).map { it.name }
		val found = faces.findable.map { it.name }
		// linkedMapOf keeps key order in the JSON, and every list is sorted, so the same agent
		// state yields the same string.
		val result =
			mapper.writeValueAsString(
				linkedMapOf(
					"agent" to agent.name,
					"agentId" to agent.id,
					"model" to modelName,
					"systemPrompt" to
						briefedWith(
							BuiltInTools
								.listed(
									prompt,
									lentSpecs,
									faces.carried,
									faces.hunting,
									ceilings.loading(modelId),
								),
							lent?.briefing(),
						),
					"tools" to held.sorted(),
					"findable" to found.sorted(),
					"skills" to agent.skillCatalogs.sorted(),
					"memory" to agent.memoryCatalogs.sorted(),
					"secrets" to agent.secretCatalogs.sorted(),
					"variables" to agent.variableCatalogs.sorted(),
					"connections" to connectionNames.sorted(),
				),
			)
		return result
	}
}

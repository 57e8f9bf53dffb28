package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.interaction.InteractionHandler
import io.telrarel.orknux.server.interaction.InteractionRequest
import org.springframework.stereotype.Component

/**
 * Resolves requests to grant the agent tools.
 */
@Component
class ToolGrantRequests(
  private val grants: GrantRequestTools,
) : InteractionHandler {
  /**
   * Interaction requests of this kind are routed to this handler.
   */
  override val kind = "agent.tools"

  // `accept` grants the request, `accept-load` grants it and loads the tools;
  // any other option refuses it.
  override fun answered(
    request: InteractionRequest,
    option: String,
    by: String,
  ) = when (option) {
    "accept" -> grants.accept(request, by)
    "accept-load" -> grants.accept(request, by, load = true)
    else -> grants.refuse(request, by)
  }
}

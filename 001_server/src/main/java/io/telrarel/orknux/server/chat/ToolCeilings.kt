package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.flag.ConcealedTools
import org.springframework.stereotype.Service

/**
 * Answers whether a chat's model carries its agent's whole toolbelt, or must
 * have it paged in across turns — and does the paging.
 *
 * Two limits apply: the agent's own ceiling, which only counts when the model
 * is not offered every tool, and the model's cap, which is read per model.
 */
@Service
class ToolCeilings(
  private val models: ModelChatClient,
) {
  /**
   * The tool count this chat's agent may carry, or `null` when the model is
   * offered all of the agent's tools.
   */
  fun of(
    agent: Agent,
    modelId: Long? = agent.modelId,
  ): Int? = if (models.toolLoading(modelId).offersAll) null else agent.maxTools

  /**
   * The loading behaviour a model's provider requires.
   */
  fun loading(modelId: Long?): LoadedTools = LoadedTools.of(models.toolLoading(modelId))

  /**
   * The provider's request cap for [modelId], or `null` when no model is named.
   */
  fun cap(modelId: Long?): Int? = modelId?.let { models.toolLimit(it) }

  /**
   * Total tools the model can see in ONE request — the agent's own tools plus
   * the lent ones — against the smaller of the model's cap and the agent's
   * ceiling.
   *
   * When everything fits with a slot to spare, it is all sent unpaged.
   * Otherwise the concealed tools come first, then core and carried tools, up
   * to the budget less a reserve; the rest is left for selection.
   *
   * [capped] re-splits the agent's offering for a given budget. It is called
   * only when paging is needed and the agent has no ceiling of its own.
   */
  fun split(
    agent: Agent,
    modelId: Long?,
    holding: Offering,
    lending: List<ToolSpec>,
    capped: (budget: Int) -> Offering,
  ): Carrying {
    val ceiling = of(agent, modelId)
    // Concealed tools are always lent; the others are carried only while the
    // agent's ceiling allows it.
    val reachable = lending.filter { ConcealedTools.conceals(it.name) }
    val carriable = lending.filterNot { ConcealedTools.conceals(it.name) }
    // With a null ceiling the model is offered everything, so the carried test sees no limit.
    val (carried, withheld) = carriable.partition { BuiltInTools.carried(agent, it.name, ceiling) }
    val lent = reachable + carried
    // No named model means no provider cap; the budget then rests on the ceiling alone.
    val cap = modelId?.let { models.toolLimit(it) } ?: Int.MAX_VALUE
    val budget = minOf(cap, ceiling ?: Int.MAX_VALUE)
    // Everything this request would offer if nothing were paged.
    val offered = holding.core.size + holding.searchable.size + lent.size + withheld.size

    // One slot must stay free, so an offering of exactly the budget still pages.
    if (offered + 1 <= budget) {
      return Carrying(
        hunting = false,
        limit = budget,
        core = holding.core + holding.searchable,
        lent = lent + withheld,
        findable = emptyList(),
      )
    }

    // With an agent ceiling, the held offering is paged as it is.
    if (ceiling != null) {
      // The held searchable tools and withheld tools are not ranked here; they always go to
      // selection.
      val worst = reachable + holding.core + carried
      // Three slots are held back for the paging tools and one more as spare, so a budget of 10
      // keeps the first 6 names; a budget under 4 keeps none.
      val kept = worst.take(maxOf(budget - 3 - 1, 0)).map { it.name }.toSet()
      return Carrying(
        hunting = true,
        limit = budget,
        core = holding.core.filter { it.name in kept },
        lent = lent.filter { it.name in kept },
        findable = worst.filterNot { it.name in kept } + holding.searchable + withheld,
      )
    }

    // Without one, the offering and the lent tools are split again for the budget.
    val retry = capped(budget)
    // The carried test is rerun against the budget rather than the missing ceiling, so built-ins
    // that fit the model's cap are still carried.
    val (recarried, rewithheld) =
      lending
        .filterNot { ConcealedTools.conceals(it.name) }
        .partition { BuiltInTools.carried(agent, it.name, budget) }
    // Order sets priority: concealed tools survive the take first, then core and carried tools,
    // and the searchable and withheld ones are the first left for selection.
    val worst = reachable + retry.core + recarried + retry.searchable + rewithheld
    val kept =
      worst.take(maxOf(budget - 3 - 1, 0)).map { it.name }.toSet()
    return Carrying(
      hunting = true,
      limit = budget,
      core = (retry.core + retry.searchable).filter { it.name in kept },
      lent = (reachable + recarried + rewithheld).filter { it.name in kept },
      findable = worst.filterNot { it.name in kept },
    )
  }
}

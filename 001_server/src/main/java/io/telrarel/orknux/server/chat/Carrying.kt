package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec

/**
 * The tool specs of a session: the core and lent ones, which are carried, and the findable ones.
 */
data class Carrying(
    val hunting: Boolean,
    val limit: Int,
    val core: List<ToolSpec>,
    val lent: List<ToolSpec>,
    val findable: List<ToolSpec>,
) {
    /** Names of the core and lent tools. */
    val carried: Set<String>
        get() = (core + lent).map { it.name }.toSet()
}

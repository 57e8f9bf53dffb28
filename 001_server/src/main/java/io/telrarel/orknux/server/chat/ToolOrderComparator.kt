package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec

import kotlin.comparisons.compareValues

/** Orders tools whose names are in [found] ahead of the rest, keeping every tool. */
class ToolOrderComparator(private val found: Set<String>) : Comparator<ToolSpec> {
    /**
     * Only found-or-not is compared, so a stable sort keeps the original order within each group.
     */
    override fun compare(a: ToolSpec, b: ToolSpec) =
        compareValues(if (a.name in found) 0 else 1, if (b.name in found) 0 else 1)
}

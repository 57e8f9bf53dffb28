/*
 * Groups diagram check problems by their kind's key. Each grouping operation makes a fresh pass
 * over the source's iterator.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.diagram.DiagramCheck

import kotlin.collections.Grouping

internal class RouteProblemsGrouping(private val source: Iterable<DiagramCheck.Problem>) :
    Grouping<DiagramCheck.Problem, String> {

    override fun sourceIterator(): Iterator<DiagramCheck.Problem> = source.iterator()

    override fun keyOf(element: DiagramCheck.Problem): String = element.kind.key
}

/*
 * Groups diagram check problems by the key of their kind, iterating the given source each time a
 * grouping operation runs.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.diagram.DiagramCheck

import kotlin.collections.Grouping

internal class ProblemsSaidGrouping(private val source: Iterable<DiagramCheck.Problem>) :
    Grouping<DiagramCheck.Problem, String> {

    override fun sourceIterator(): Iterator<DiagramCheck.Problem> = source.iterator()

    override fun keyOf(element: DiagramCheck.Problem): String = element.kind.key
}

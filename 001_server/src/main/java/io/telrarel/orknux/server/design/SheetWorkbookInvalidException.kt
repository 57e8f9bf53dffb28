package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a design's sheet will not do: not a workbook, a tab without a name, a tab called
 * the same as another, or a name that is refused.
 *
 * @property why what the workbook held will not do, said where a person can read it.
 */
class SheetWorkbookInvalidException(val why: String) :
    RuntimeException("The sheet cannot be saved: $why"),
    Refusal {

    /**
     * Gives the reason alone, without the message's opening, to whatever reads the refusal.
     */
    override val arguments: Map<String, String> get() = mapOf("why" to why)
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The file handed in cannot be made into a sheet.
 */
class SheetImportRefusedException(
    val reason: String
) : RuntimeException("That file cannot be made into a sheet: $reason"), Refusal {
    /**
     * Only the reason is passed on, keyed as "reason", for the refusal to show.
     */
    override val arguments: Map<String, String>
        get() = mapOf("reason" to reason)
}

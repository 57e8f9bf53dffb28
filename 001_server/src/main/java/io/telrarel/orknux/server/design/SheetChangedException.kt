package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A save against a sheet that changed since it was opened. */
class SheetChangedException(val name: String) :
    RuntimeException("Sheet $name was changed since it was opened; open it again before saving"),
    Refusal {
    /**
     * Exposes the sheet name as the refusal's argument, keyed "name".
     */
    override val arguments get() = mapOf("name" to name)
}

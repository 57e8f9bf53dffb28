package io.telrarel.orknux.server.model

import io.telrarel.orknux.server.graphql.Refusal

/** A `from` or `to` day of a usage report that is not a date (YYYY-MM-DD); [which] names the bound. */
class UsageRangeInvalidException(val which: String, val text: String) :
    RuntimeException("\"$text\" is not a day for $which: give it as YYYY-MM-DD."), Refusal {
    /**
     * A getter, so the map is rebuilt on each read. It names the bound and the text refused.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("which" to which, "text" to text)
}

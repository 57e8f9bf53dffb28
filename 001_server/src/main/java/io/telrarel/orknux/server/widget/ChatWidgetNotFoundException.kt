package io.telrarel.orknux.server.widget

import io.telrarel.orknux.server.graphql.Refusal

/** No such widget, or not in a chat the caller owns. */
class ChatWidgetNotFoundException(
    val id: Long,
) : RuntimeException("This chat has no widget $id"),
    Refusal {
    /**
     * Exposes the widget id as the refusal's sole argument, keyed "id".
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

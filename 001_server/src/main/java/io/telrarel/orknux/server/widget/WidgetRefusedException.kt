package io.telrarel.orknux.server.widget

import io.telrarel.orknux.server.graphql.Refusal

/** A widget request that is refused, with a message meant for the caller. */
class WidgetRefusedException(message: String) : RuntimeException(message), Refusal {

    /**
     * A widget refusal carries only its message and no arguments for the caller.
     */
    override val arguments: Map<String, Any>
        get() = emptyMap()
}

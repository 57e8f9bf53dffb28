package io.telrarel.orknux.server.widget

import java.time.OffsetDateTime
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * One kind of widget. The kind reads its JSON state, decides what the widget shows, and changes
 * the state when an action is applied.
 */
interface WidgetKind {

    /**
     * The name that tells this kind apart from the others.
     */
    val kind: String

    /** The moment the kind next wants attention, or null when it wants none. */
    fun ringsAt(state: JsonNode): OffsetDateTime? = null

    /** What the widget shows now. */
    fun view(widget: ChatWidget, state: JsonNode, now: OffsetDateTime): WidgetView

    /** Applies [action] to [state] and returns the resulting state. */
    fun act(state: ObjectNode, action: String, now: OffsetDateTime): ObjectNode

    /** The actions this kind can act on. */
    val actions: Set<String>
}

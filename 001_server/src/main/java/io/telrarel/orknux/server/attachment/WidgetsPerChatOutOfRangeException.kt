/*
 * Refusal for a widgets-per-chat count whose message names 1 to 50 as the range, exposing the
 * count as widgets.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class WidgetsPerChatOutOfRangeException(val widgets: Int) :
    RuntimeException(
        "$widgets is not a number of widgets one chat may hold. " +
            "Choose between 1 and 50.",
    ),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("widgets" to widgets)
}

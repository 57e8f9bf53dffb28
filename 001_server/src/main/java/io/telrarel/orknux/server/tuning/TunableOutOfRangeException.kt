package io.telrarel.orknux.server.tuning

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A value was set outside what [tunable] may be.
 *
 * The message names the knob, the value that missed and the bounds; [arguments] carries the same
 * as data for the page to build its own sentence from.
 */
class TunableOutOfRangeException(
    val tunable: Tunable,
    val value: Int,
) : RuntimeException(
    "$value is outside what \"${tunable.label}\" may be. " +
        (tunable.most?.let { "Choose between ${tunable.least} and $it." } ?: "Choose ${tunable.least} or more."),
),
    Refusal {

    /** The knob's label, the refused value, and its bounds. */
    override val arguments: Map<String, Any>
        get() = buildMap {
            // These keys are what the page builds its sentence from; renaming one changes the
            // error's shape.
            put("label", tunable.label)
            put("value", value)
            put("least", tunable.least)
            // "most" is left out, not set to null, when the knob has no upper bound, matching the
            // message's "or more".
            tunable.most?.let { put("most", it) }
        }
}

package io.telrarel.orknux.server.trigger

/** One selectable trigger source option. */
data class TriggerSourceView(
    val value: String,
    val label: String,
)

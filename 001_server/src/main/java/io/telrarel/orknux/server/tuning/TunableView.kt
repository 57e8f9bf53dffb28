package io.telrarel.orknux.server.tuning

/**
 * A [Tunable] as the settings page presents it: the label and the sentence under it, the value in
 * force, the configured value, and whether an administrator has set one.
 */
data class TunableView(
    val key: String,
    val section: String,
    val sectionTitle: String,
    val label: String,
    val hint: String,
    val unit: String,
    val value: Int,
    val configured: Int,
    val set: Boolean,
    val least: Int,
    val most: Int?,
    val variable: String,
)

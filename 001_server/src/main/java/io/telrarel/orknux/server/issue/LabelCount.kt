package io.telrarel.orknux.server.issue

/** Number of issues carrying a label. */
data class LabelCount(val label: String, val issues: Long)

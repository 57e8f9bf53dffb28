package io.telrarel.orknux.server.usage

/** Whether usage tracking is on, and when and by whom that was last changed. */
data class UsageTrackingView(val enabled: Boolean, val changedAt: String?, val changedBy: String?)

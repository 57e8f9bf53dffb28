/*
 * Carries two schedule limits, each as a current and a configured value.
 */
package io.telrarel.orknux.server.schedule

data class ScheduleSettingsView(
    val minIntervalSeconds: Int,
    val minIntervalSecondsConfigured: Int,
    val maxPerAgent: Int,
    val maxPerAgentConfigured: Int,
)

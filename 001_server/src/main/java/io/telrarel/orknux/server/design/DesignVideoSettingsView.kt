package io.telrarel.orknux.server.design

/** The settings a video model takes; none, with the [reason], when its server could not be asked. */
data class DesignVideoSettingsView(
    val settings: List<DesignVideoSettingView>,
    val reason: String?,
)

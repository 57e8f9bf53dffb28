package io.telrarel.orknux.connector.model

/** What a video model's server answered when asked which settings it takes. */
sealed interface VideoSettings {
    data class Taken(val settings: List<VideoSetting>) : VideoSettings
    /**
     * The settings could not be learnt; [reason] says why.
     */
    data class Failed(val reason: String) : VideoSettings
}

package io.telrarel.orknux.connector.model

/** How a video model takes one of its settings: one of listed values, a whole number in a range, or a picture. */
enum class VideoSettingKind {
    CHOICE,
    NUMBER,
    /**
     * A picture, so choices and bounds say nothing about it.
     */
    IMAGE,
}

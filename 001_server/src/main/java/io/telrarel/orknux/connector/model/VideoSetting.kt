package io.telrarel.orknux.connector.model

/**
 * One setting a video model's server says it takes, so a request can be checked before it is
 * sent: the values of a [VideoSettingKind.CHOICE], the bounds of a [VideoSettingKind.NUMBER]
 * (either side open when null), and the value the server uses when none is given.
 */
data class VideoSetting(
    val name: String,
    val kind: VideoSettingKind,
    val choices: List<String>,
    val least: Long?,
    val most: Long?,
    val preset: String?,
)

package io.telrarel.orknux.server.design

import io.telrarel.orknux.connector.model.VideoSettingKind

/** One setting a video model takes, as the Design page offers it; the bounds are text so they fit any size. */
data class DesignVideoSettingView(
    val name: String,
    val kind: VideoSettingKind,
    val choices: List<String>,
    val least: String?,
    val most: String?,
    val preset: String?,
)

package io.telrarel.orknux.server.design

/** Options available for harmonizing an image. */
data class HarmonizeOptionsView(
    val strengthTaken: Boolean,
    val strength: Double,
    val checkpoints: List<String>,
    val preferredCheckpoint: String?,
    val reason: String?,
)

package io.telrarel.orknux.server.llm

/**
 * A model's speed trend: one point per [unit]-length bucket across [`from`..`to`] (inclusive
 * dates, echoed back), oldest first. Buckets with no calls are omitted; [truncated] says some
 * leading buckets were dropped because the range was too fine / too long for the point cap.
 */
data class ModelSpeedOverTimeView(
    val unit: SpeedUnit,
    val from: String,
    val to: String,
    val points: List<ModelSpeedPointView>,
    val truncated: Boolean,
)

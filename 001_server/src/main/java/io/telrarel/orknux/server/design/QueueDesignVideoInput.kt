package io.telrarel.orknux.server.design

/**
 * What the client attaches to a "new video" request: its workspace, the model it chose, a prompt,
 * and the settings for that model.
 */
data class QueueDesignVideoInput(
  val workspaceId: String,
  val modelId: String,
  val prompt: String,
  val name: String? = null,
  val seconds: Int? = null,
  val size: String? = null,
  val frames: Int? = null,
  val fps: Int? = null,
  val width: Int? = null,
  val height: Int? = null,
  val seed: String? = null,
  val startImageId: String? = null,
  val catalogId: String? = null,
)

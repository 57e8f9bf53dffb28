package io.telrarel.orknux.shell

/** A completed thinking block. */
data class ThinkingBlock(
  val text: String,
  val millis: Long,
)

package io.telrarel.orknux.server.workspace

/** How a read-aloud answer is cut into the pieces that are spoken and played one at a time. */
enum class SpeechChunking {
  /**
   * The answer is not cut, so it is spoken as a single piece.
   */
  NONE,
  SENTENCE,
  PARAGRAPH,
}

package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.chat.RoundWatch

/**
 * Decorator that forwards every event to the inner watch (or to a no-op watch when there is none)
 * and additionally hands each answered piece to the draft callback.
 */
class DraftWatch(
  private val inner: RoundWatch?,
  private val draft: (String) -> Unit,
) : RoundWatch by (inner ?: object : RoundWatch {}) {
  // Delegation only covers calls this class doesn't override, so answered must forward to the
  // inner watch itself.
  override fun answered(piece: String) {
    inner?.answered(piece)
    // The draft callback runs after the inner watch sees the piece, even when there is no inner
    // watch.
    draft(piece)
  }
}

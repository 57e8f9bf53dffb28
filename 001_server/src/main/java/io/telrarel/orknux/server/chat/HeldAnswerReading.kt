/*
 * Adapts WritingProgress.reading into a PromptProgress callback, forwarding each update unchanged
 * to the wrapped progress.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.PromptProgress

private class HeldAnswerReading(private val progress: WritingProgress) : (PromptProgress) -> Unit {
  override fun invoke(update: PromptProgress) = progress.reading(update)
}

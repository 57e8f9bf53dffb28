/*
 * Adapts WritingProgress.calling into a (String, Int) callback, passing both arguments through
 * unchanged.
 */
package io.telrarel.orknux.server.chat

private class HeldOnceCalling(private val progress: WritingProgress) : (String, Int) -> Unit {
  override fun invoke(tool: String, of: Int) = progress.calling(tool, of)
}

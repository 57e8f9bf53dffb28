package io.telrarel.orknux.server.usage

/**
 * Current-thread holder of prompt identity for one bracketed call, for code that cannot receive
 * the prompter as an argument.
 */
object Prompting {

  private val held = ThreadLocal<Prompter?>()

  fun current(): Prompter? = held.get()

  /**
   * Runs [body] with [prompter] current, then restores the previous prompter, or clears it when
   * there was none, so a reused thread doesn't carry the identity into later work. Blocking
   * callers only: a body resumed on another thread would not see [prompter].
   */
  fun <T> by(prompter: Prompter, body: () -> T): T {
    // Saved so nested calls restore the outer prompter instead of clearing it.
    val before = held.get()
    held.set(prompter)
    try {
      return body()
    } finally {
      // Removing rather than setting null leaves no entry behind on pooled threads.
      if (before == null) held.remove() else held.set(before)
    }
  }
}

package io.telrarel.orknux.server.usage

/**
 * Where a prompt came from, as far as usage attribution knows: Slack, Orknux itself, or nowhere
 * attributable.
 */
enum class PromptSource {
  /**
   * Stored by name in a 16-character column, so renaming a constant breaks existing rows.
   */
  SLACK,
  ORKNUX,
  NONE,
}

package io.telrarel.orknux.server.usage

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The identity behind a turn's prompt, read off the session's trigger provenance.
 */
data class Prompter(
  val source: PromptSource,
  val key: String,
  val connectionId: Long? = null,
  val name: String? = null,
) {
  companion object {
    /**
     * The empty key means no identity; every rejected trigger returns this same instance.
     */
    val NOBODY = Prompter(PromptSource.NONE, "")

    /** The Slack actions that carry a prompter identity (everything else yields [NOBODY]). */
    private val SLACK_ACTIONS = setOf("MENTION", "MESSAGE", "REPLY")

    /** Key marking a webhook trigger; such triggers carry no identity. */
    private const val WEBHOOK = "webhook"

    /**
     * Routes one provenance JSON ({user, connection, action} for Slack) to its identity. A
     * "connection" may be a number or a numeric string. Anything unparseable yields [NOBODY].
     */
    fun ofTrigger(trigger: String?, mapper: ObjectMapper): Prompter {
      if (trigger.isNullOrBlank()) return NOBODY
      // Malformed JSON is swallowed here instead of failing the turn.
      val node = runCatching { mapper.readTree(trigger) }.getOrNull() ?: return NOBODY
      // Checked before identity fields, so a webhook payload never counts as Slack even if it
      // names a user.
      if (node.has(WEBHOOK)) return NOBODY
      val user = node.path("user").takeIf { it.isString }?.stringValue()
      val connection = node.path("connection").let {
        // Accepts 12 or "12"; "12x" or a fractional string gives null and so NOBODY.
        if (it.isNumber) it.asLong() else it.takeIf { c -> c.isString }?.stringValue()?.toLongOrNull()
      }
      val action = node.path("action").takeIf { it.isString }?.stringValue()
      // All three fields must pass together; a missing action yields NOBODY even with a valid
      // user.
      return when {
        // A Slack prompt names a nonblank user, its connection and a known action.
        !user.isNullOrBlank() && connection != null && action in SLACK_ACTIONS ->
          Prompter(PromptSource.SLACK, user, connection)
        else -> NOBODY
      }
    }
  }
}

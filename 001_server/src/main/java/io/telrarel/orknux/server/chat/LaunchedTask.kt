package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.server.llm.SessionEventDue
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * A launched task that, once done, gives up its running slot and hangup, releases its gate, and
 * publishes a due session event when one is owed.
 */
private class LaunchedTask(
  guarded: Callable<String>,
  private val tools: AgentRunTools,
  private val into: Long,
  private val hangup: Hangup,
  private val gateKey: Long,
) : FutureTask<String>(guarded) {

  /**
   * Runs once on success, failure or cancel, so the slot, hangup and gate are always released.
   */
  override fun done() {
    // Removes only if the entry is still this task, leaving a newer one under the same key
    // untouched.
    tools.running.remove(into, this)
    tools.hangups.remove(into, hangup)
    tools.letGo(gateKey)
    // An event is published only for a task that finished with a non-null answer and was not
    // cancelled.
    if (!isCancelled && runCatching { get() }.getOrNull() != null) {
      // A failure to publish is swallowed so it cannot escape done().
      runCatching { if (tools.owed(into)) tools.published.publishEvent(SessionEventDue(into)) }
    }
  }
}

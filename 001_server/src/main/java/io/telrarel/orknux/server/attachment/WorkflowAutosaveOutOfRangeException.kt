/*
 * Refusal for a workflow editor autosave delay whose message names 200 to 10000 milliseconds as
 * the range, exposing it as millis.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class WorkflowAutosaveOutOfRangeException(val millis: Int) :
    RuntimeException(
        "$millis is not a number of milliseconds the workflow editor waits before it saves. " +
            "Choose between 200 and 10000.",
    ),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("millis" to millis)
}

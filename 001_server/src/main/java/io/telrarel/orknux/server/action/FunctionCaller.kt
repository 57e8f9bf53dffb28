// PLACEHOLDER until issue 17 merges
package io.telrarel.orknux.server.action

import io.telrarel.orknux.workflow.script.ScriptResult
import org.springframework.stereotype.Component

/** Runs a function; refuses every call until the script runner joins the build. */
@Component
class FunctionCaller {
    fun call(
        function: WorkflowFunction,
        arguments: List<String>,
        context: String,
        workspaceId: Long,
        settings: Map<String, String> = emptyMap(),
    ): ScriptResult = ScriptResult.Failed("cannot run: functions are not in this build yet", 0)
}

// PLACEHOLDER until the issue on functions and the script runner merges (not yet filed)
package io.telrarel.orknux.workflow.script

/** What a script or function call gave back; [io.telrarel.orknux.server.embedded.EmbeddedCapability.call] names it. */
sealed interface ScriptResult

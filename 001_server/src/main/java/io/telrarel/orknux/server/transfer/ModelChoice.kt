/*
 * Pairs a string key with a function that reads one Long value from a Workspace and a function
 * that writes it back.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.workspace.Workspace

class ModelChoice(
    val key: String,
    val get: (Workspace) -> Long,
    val set: (Workspace, Long) -> Unit,
)

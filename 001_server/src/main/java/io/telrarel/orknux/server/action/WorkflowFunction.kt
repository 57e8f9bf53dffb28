// PLACEHOLDER until issue 17 merges
package io.telrarel.orknux.server.action

/** A workspace's or a plugin's function: its name and the parameters a call fills. */
class WorkflowFunction(
    val id: Long? = null,
    val pluginId: Long? = null,
    val name: String,
    val params: List<Param> = emptyList(),
) {
    /** A parameter, and the JSON it takes when a call leaves it out. */
    class Param(val name: String, val defaultJson: String? = null)
}

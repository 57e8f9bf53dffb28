package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A text of an action opens `{{` without forming a placeholder: [malformed] names each such opening. */
class ActionPlaceholderMalformedException(val setting: String, val malformed: List<String>) :
    RuntimeException("The $setting holds ${malformed.joinToString(", ")}, which is not a {{name}} placeholder"), Refusal {
    /**
     * The setting and every malformed opening go out, the openings as a list.
     */
    override val arguments: Map<String, Any> get() = mapOf("setting" to setting, "malformed" to malformed)
}

package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** An action of [subtype] was given no [setting], which that subtype runs on. */
class ActionSettingMissingException(val subtype: ActionSubtype, val setting: String) :
    RuntimeException("${label(subtype)} actions need $setting"), Refusal {
    /**
     * The subtype goes out by its enum name, not the label the message uses.
     */
    override val arguments: Map<String, String> get() = mapOf("subtype" to subtype.name, "setting" to setting)
}

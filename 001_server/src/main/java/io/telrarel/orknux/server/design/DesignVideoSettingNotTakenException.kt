package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The video [model] takes no [setting] of that name. */
class DesignVideoSettingNotTakenException(val model: String, val setting: String) :
    RuntimeException("$model takes no setting $setting"), Refusal {
    /**
     * The refusal's arguments, keyed as the message names them.
     */
    override val arguments: Map<String, String> = mapOf("model" to model, "setting" to setting)
}

package io.telrarel.orknux.server.sharing

import io.telrarel.orknux.server.graphql.Refusal

/** That component is already shared with that workspace. */
class ShareExistsException(val component: String, val workspace: String) :
    RuntimeException("$component is already shared with $workspace"), Refusal {
    /**
     * The two names are exposed as the refusal's arguments, keyed "component" and "workspace".
     */
    override val arguments = mapOf("component" to component, "workspace" to workspace)
}

package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A binned workflow cannot be restored, because its definition is gone.
 */
class RecycleBinWorkflowGoneException(
    val name: String,
) : RuntimeException(
    "The workflow $name can no longer be restored: its definition is gone",
), Refusal {

    /**
     * Only the name is passed, since the refusal concerns the workflow alone.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

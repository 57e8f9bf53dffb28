package io.telrarel.orknux.server.research

/**
 * A mode, with what its workflow says about it. A mode may have no workflow yet.
 */
data class ResearchModeView(
    val id: Long,
    val kind: ResearchModeKind,
    val name: String,
    val workflowId: Long?,
    val workflowName: String?,
    /** Whether a Review step sits in the mode's workflow. */
    val reviewable: Boolean,
)

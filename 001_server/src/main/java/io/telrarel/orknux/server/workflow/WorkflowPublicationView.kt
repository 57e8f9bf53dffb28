package io.telrarel.orknux.server.workflow

/** A publication of a workflow, as a list of versions shows it. */
data class WorkflowPublicationView(val id: Long, val workflowId: Long, val publishedAt: String, val publishedBy: String, val restoredFromId: Long?) {
    /**
     * The publication must already be saved; one with no id throws.
     */
    constructor(publication: WorkflowPublication) : this(
        requireNotNull(publication.id), publication.workflowId, publication.publishedAt.toString(), publication.publishedBy, publication.restoredFromId,
    )
}

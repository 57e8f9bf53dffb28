package io.telrarel.orknux.server.workflow

import org.springframework.data.jpa.repository.JpaRepository

/** A draft graph's nodes, read and replaced by their workflow. */
interface WorkflowNodeRepository : JpaRepository<WorkflowNode, Long> {
    fun findByWorkflowId(workflowId: Long): List<WorkflowNode>

    fun existsByConditionId(conditionId: Long): Boolean

    fun existsByTriggerId(triggerId: Long): Boolean

    fun findByActionId(actionId: Long): List<WorkflowNode>

    /**
     * Either column matches. Pass the same id twice to find nodes that read or write that object.
     */
    fun findByObjectIdOrOutputObjectId(objectId: Long, outputObjectId: Long): List<WorkflowNode>
}

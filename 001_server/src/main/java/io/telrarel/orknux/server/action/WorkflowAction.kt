package io.telrarel.orknux.server.action

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table
import java.time.OffsetDateTime
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode

/**
 * A step a workflow's ACTION node runs, of one [subtype]: a function called with its [mappings], an
 * HTTP request ([url], [method], [body], [headers] as JSON rows of [ActionHeaderRow]), an action of a
 * connection, or a wait on a condition for at most [timeoutSeconds].
 */
@Entity
@Table(name = "workflow_action")
class WorkflowAction(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 64)
    var name: String,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var type: ActionType,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    var subtype: ActionSubtype,
    @Column(length = 2000)
    var description: String? = null,
    @Column(name = "function_id")
    var functionId: Long? = null,
    @Column(name = "condition_id")
    var conditionId: Long? = null,
    @Column(name = "connection_id")
    var connectionId: Long? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "connection_action", length = 32)
    var connectionAction: ConnectionAction? = null,
    @Column(length = 2000)
    var url: String? = null,
    @Column(length = 16)
    var method: String? = null,
    @Column(columnDefinition = "text")
    var body: String? = null,
    @Column(columnDefinition = "text")
    var headers: String? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "workflow_action_mapping", joinColumns = [JoinColumn(name = "action_id")])
    @OrderColumn(name = "position")
    var mappings: MutableList<ArgumentMapping> = mutableListOf(),
    @Column(name = "timeout_seconds")
    var timeoutSeconds: Int? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)

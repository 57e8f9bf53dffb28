package io.telrarel.orknux.server.trigger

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
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * What starts a workflow: a schedule, a webhook or a connection's event. It remembers when the
 * schedule was last looked at ([scheduledUpTo]) and how its latest firing came out.
 */
@Entity
@Table(name = "workflow_trigger")
class WorkflowTrigger(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workspaceId: Long,
    var workflowId: Long? = null,
    @Column(nullable = false, length = 120) var name: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 32) var type: TriggerType,
    var connectionId: Long? = null,
    @Enumerated(EnumType.STRING) @Column(length = 32) var action: TriggerAction? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "workflow_trigger_watch", joinColumns = [JoinColumn(name = "trigger_id")])
    @Column(name = "connection_id", nullable = false)
    var watchedConnectionIds: MutableSet<Long> = mutableSetOf(),
    @Column(length = 120) var cron: String? = null,
    @Column(length = 64) var timezone: String? = null,
    @Column(columnDefinition = "text") var payload: String? = null,
    var conditionId: Long? = null,
    var icon: String? = null,
    @Column(length = 200) var webhookPath: String? = null,
    var objectId: Long? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var authType: WebhookAuthType = WebhookAuthType.NONE,
    var authFunctionId: Long? = null,
    @Column(nullable = false) var enabled: Boolean = true,
    @Column(nullable = false) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    var scheduledUpTo: OffsetDateTime? = null,
    var lastFiredAt: OffsetDateTime? = null,
    @Enumerated(EnumType.STRING) @Column(length = 32) var lastOutcome: FiringOutcome? = null,
    var lastExecutionId: Long? = null,
    @Column(length = 1000) var lastMessage: String? = null,
)

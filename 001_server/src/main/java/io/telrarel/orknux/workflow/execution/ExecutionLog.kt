package io.telrarel.orknux.workflow.execution

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** One line of a run's log, written by the engine and the node runners. */
@Entity
@Table(name = "execution_log")
class ExecutionLog(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val executionId: Long,
    @Column(length = 64) val nodeKey: String? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 8) val level: LogLevel,
    @Column(columnDefinition = "text", nullable = false) val text: String,
    @Column(nullable = false) val writtenAt: OffsetDateTime = OffsetDateTime.now(),
)

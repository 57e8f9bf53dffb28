package io.telrarel.orknux.server.errors

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/**
 * A failure recorded for a workspace, kept in the database so that it can be searched,
 * ordered and paged.
 */
@Entity
@Table(name = "error_record")
class ErrorRecord(
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
  @Column(nullable = false) val at: OffsetDateTime,
  // A plain id, not a foreign key.
  @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val source: ErrorSource,
  // The name of what failed.
  @Column(nullable = false) val subject: String,
  // The execution and session a failure belongs to, if any.
  @Column(name = "execution_id") val executionId: Long? = null,
  @Column(name = "session_id") val sessionId: Long? = null,
  @Column(nullable = false, columnDefinition = "TEXT") val message: String,
)

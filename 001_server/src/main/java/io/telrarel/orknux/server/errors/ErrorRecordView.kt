/*
 * Carries ErrorRecord's fields with the time as a String, plus a nullable workspace name.
 */
package io.telrarel.orknux.server.errors

data class ErrorRecordView(
  val id: Long,
  val at: String,
  val workspaceId: Long,
  val workspaceName: String?,
  val source: ErrorSource,
  val subject: String,
  val executionId: Long?,
  val sessionId: Long?,
  val message: String,
)

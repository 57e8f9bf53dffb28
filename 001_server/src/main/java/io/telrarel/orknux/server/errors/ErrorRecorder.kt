package io.telrarel.orknux.server.errors

import java.time.OffsetDateTime

import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/**
 * Records failures in the database.
 */
@Service
class ErrorRecorder(private val records: ErrorRecordRepository) {

  /**
   * Saves a failure. Never throws: a failure to save it is only logged.
   */
  fun record(
    workspaceId: Long,
    source: ErrorSource,
    subject: String,
    message: String,
    executionId: Long? = null,
    sessionId: Long? = null,
  ) {
    // Catches every exception so that reporting a failure cannot itself fail the caller.
    try {
      // The subject is cut to 255 characters to fit its column; a blank message gets a fixed text.
      records.save(ErrorRecord(
        at = OffsetDateTime.now(),
        workspaceId = workspaceId,
        source = source,
        subject = subject.take(SUBJECT_LENGTH),
        executionId = executionId,
        sessionId = sessionId,
        message = message.ifBlank { "No reason was given." },
      ))
    } catch (failure: Exception) {
      log.warn("A {} failure of {} could not be recorded", source, subject, failure)
    }
  }

  /**
   * Holds the logger and the subject length limit.
   */
  private companion object {
    val log = LoggerFactory.getLogger(ErrorRecorder::class.java)

    /** Longest subject that is kept. */
    const val SUBJECT_LENGTH = 255
  }
}

package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.attachment.AttachmentTypes
import io.telrarel.orknux.server.attachment.ChatAttachmentShelf
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind
import jakarta.annotation.PreDestroy
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.URLConnection
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Enumeration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sql.DataSource
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.annotation.Lazy
import org.springframework.context.event.EventListener
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Keeps files for a session for a limited time, their bytes stored in parts in the
 * database, and sweeps them away once they have expired.
 */
@Component
class TemporaryFiles(
  private val files: TemporaryFileRepository,
  private val entries: LlmSessionStoreRepository,
  @Lazy private val store: LlmSessionStore,
  dataSource: DataSource,
  transactions: PlatformTransactionManager,
  private val tuning: Tuning,
  @Value("\${orknux.temporary-files.sweep-seconds:60}") private val sweepSeconds: Long,
) {
  private val jdbc = JdbcTemplate(dataSource)
  private val transaction = TransactionTemplate(transactions)
  private val log = LoggerFactory.getLogger(TemporaryFiles::class.java)
  private val sweeper = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "temporary-files-sweep").apply { isDaemon = true }
  }

  /** Schedules the sweep once the application is ready. */
  @EventListener(ApplicationReadyEvent::class)
  fun startSweeping() {
    // Zero or less turns the schedule off; files are then only swept when one is kept.
    if (sweepSeconds <= 0) return
    sweeper.scheduleWithFixedDelay({
      // A failed sweep is logged and swallowed; an exception escaping the task would stop all
      // later runs.
      runCatching { sweep() }.onFailure { log.warn("Sweeping temporary files failed: {}", it.message) }
    }, sweepSeconds, sweepSeconds, TimeUnit.SECONDS)
  }

  @PreDestroy
  fun stop() {
    // Interrupts a sweep already running as well as stopping future ones.
    sweeper.shutdownNow()
  }

  /** The most seconds any file is kept for, whatever the model asks for. */
  fun longestSeconds(): Int = tuning.get(Tunable.TEMPORARY_FILE_SECONDS)

  /** The most files one conversation may hold at a time. */
  fun perSession(): Int = tuning.get(Tunable.TEMPORARY_FILES_PER_SESSION)

  /** The largest size a file may be, in bytes. */
  fun mostBytes(): Long = tuning.get(Tunable.TEMPORARY_FILE_MB) * MEGABYTE

  /** Keeps what is read from {@code input} for {@code seconds}, never longer than the longest allowed. */
  fun keep(
    sessionId: Long,
    workspaceId: Long,
    filename: String,
    declared: String?,
    input: InputStream,
    size: Long?,
    seconds: Int?,
    by: String?,
  ): KeptFile {
    // Only the last path segment is kept, for either slash, then at most its last 255 characters,
    // so the extension survives trimming.
    val name = filename.trim().substringAfterLast('/').substringAfterLast('\\').takeLast(MAX_NAME)
    if (name.isEmpty()) {
      throw TemporaryFileRefusedException("Say what the file is called, such as report.pdf: its extension says what it is")
    }
    if (seconds != null && seconds < 1) {
      throw TemporaryFileRefusedException("A file is kept for at least one second")
    }
    val most = mostBytes()
    if (size != null && size > most) {
      throw tooLarge(size)
    }
    // Expired files are swept first so they do not count against the limits checked below.
    sweep()
    val longest = longestSeconds()
    // No time given means the longest; more than the longest is cut down to it, for example 7200
    // asked with 3600 allowed keeps for 3600.
    val kept = (seconds ?: longest).coerceAtMost(longest)
    val now = OffsetDateTime.now()
    val perSession = tuning.get(Tunable.TEMPORARY_FILES_PER_SESSION)
    // These limits are read and checked outside the transaction, so two uploads at once can both
    // pass them.
    val held = files.liveIn(sessionId, now)
    if (held.size >= perSession) {
      throw TemporaryFileRefusedException(
        "This session already holds $perSession temporary files, the most it may at once: " +
          held.joinToString("; ") { "temp.${it.id} (${it.filename}, ${secondsLeft(it, now)}s left)" } +
          ". Forget one you are done with, or wait for one to expire.",
      )
    }
    val installation = tuning.get(Tunable.TEMPORARY_FILES_MOST)
    val live = files.countLive(now)
    if (live >= installation) {
      throw TemporaryFileRefusedException(
        "This installation already holds $installation temporary files, the most it may at once. " +
          "Try again once one has expired - none is kept longer than $longest seconds.",
      )
    }

    // A declared type is used unless it is missing or generic; then the name's
    // extension decides.
    val said = declared?.substringBefore(';')?.trim()?.lowercase()
    // The declared value is passed on as sent, parameters included; only the comparison uses the
    // stripped, lowercased form.
    val named = if (!said.isNullOrEmpty() && said !in GENERIC) declared
      else URLConnection.guessContentTypeFromName(name)
    val type = AttachmentTypes.of(name, named)
    // The row is saved and flushed first to get the id that the parts and the store key are built
    // from. Any refusal inside rolls all of it back together.
    return transaction.execute {
      val z = !ChatAttachmentShelf.isText(type)
      val expires = now.plusSeconds(kept.toLong())
      val row = files.saveAndFlush(
        TemporaryFile(
          workspaceId = workspaceId, sessionId = sessionId,
          filename = name, contentType = type, binary = z,
          createdAt = now, expiresAt = expires, createdBy = by,
        ),
      )
      val id = requireNotNull(row.id)
      val written = write(id, input, most)
      // An empty stream is refused only after the row exists, and throwing here rolls that row
      // back.
      if (written == 0L) {
        throw TemporaryFileRefusedException("There are no bytes to keep: send the file's content")
      }
      row.size = written
      files.save(row)
      // Registered in the session store under its own key, by which it is found and forgotten.
      val key = KEY_PREFIX + id
      val failure = store.putTemporary(sessionId, key, id, StoredKind(type, row.binary))
      if (failure != null) {
        throw TemporaryFileRefusedException("The file could not be kept: $failure")
      }
      // The flag tells the caller the asked-for time was cut down to the longest allowed.
      KeptFile(row, key, seconds != null && seconds > longest)
    }!!
  }

  /** What this conversation holds right now. */
  fun held(sessionId: Long): List<TemporaryFile> = files.liveIn(sessionId, OffsetDateTime.now())

  /** Forgets the file a key names. A file of another conversation is left alone. */
  fun forget(sessionId: Long, key: String): Boolean {
    val id = idOf(key) ?: return false
    val row = files.findById(id).orElse(null) ?: return false
    // A key naming another session's file is answered as if it did not exist.
    if (row.sessionId != sessionId) return false
    transaction.executeWithoutResult { drop(listOf(requireNotNull(row.id))) }
    return true
  }

  /** What is still held under this id, or {@code null} once it expired or never was. */
  fun live(id: Long): TemporaryFile? {
    val file = files.findById(id).orElse(null) ?: return null
    return file.takeIf { !it.expired() }
  }

  /** The bytes of a kept file, read from its stored parts when opened. */
  fun content(file: TemporaryFile): StoredContent =
    StoredContent(
      kind = StoredKind(file.contentType, file.binary),
      size = file.size,
      path = null,
      identity = "temporary:${file.id}",
    ) { open(requireNotNull(file.id)) }

  /** Deletes what its time is up on. Runs on a schedule, and before anything is stored. */
  fun sweep(): Int {
    val gone = files.expiredIds(OffsetDateTime.now())
    if (gone.isEmpty()) return 0
    transaction.executeWithoutResult { drop(gone) }
    return gone.size
  }

  // Removes each file's session store entries and stored parts, then the files themselves.
  private fun drop(ids: List<Long>) {
    // Store entries and parts reference the file, so they go before the file rows.
    ids.forEach {
      entries.deleteByTemporaryFileId(it)
      jdbc.update("DELETE FROM temporary_file_part WHERE file_id = ?", it)
    }
    files.deleteAllById(ids)
  }

  private fun write(id: Long, input: InputStream, most: Long): Long {
    var total = 0L
    var part = 0
    val buffer = ByteArray(PART_BYTES)
    while (true) {
      val read = input.readNBytes(buffer, 0, buffer.size)
      if (read <= 0) return total
      total += read
      // Past the cap the file is refused rather than cut down.
      if (total > most) throw tooLarge(total, atLeast = true)
      // The buffer is reused for every part, so only the bytes read this round are copied out;
      // part numbers start at 0 and rise by one.
      jdbc.update("INSERT INTO temporary_file_part (file_id, part, bytes) VALUES (?, ?, ?)", id, part++, buffer.copyOf(read))
      // A read shorter than the buffer means readNBytes hit end of stream, so no further read is
      // needed. A file of exactly 2 MB fills two parts and ends on a third read of 0 bytes.
      if (read < buffer.size) return total
    }
  }

  private fun open(id: Long): InputStream {
    // Only part numbers are listed up front; each part's bytes are fetched as the stream reaches
    // it, so at most one part is held in memory at a time.
    val parts = jdbc.queryForList("SELECT part FROM temporary_file_part WHERE file_id = ? ORDER BY part", Int::class.java, id).iterator()
    return SequenceInputStream(
      object : Enumeration<InputStream> {
        override fun hasMoreElements(): Boolean = parts.hasNext()
        override fun nextElement(): InputStream {
          val bytes = jdbc.queryForObject("SELECT bytes FROM temporary_file_part WHERE file_id = ? AND part = ?", ByteArray::class.java, id, parts.next())
          return ByteArrayInputStream(bytes ?: ByteArray(0))
        }
      },
    )
  }

  private fun tooLarge(size: Long, atLeast: Boolean = false): TemporaryFileRefusedException {
    val mb = tuning.get(Tunable.TEMPORARY_FILE_MB)
    // Rounded up to whole megabytes, so 1 byte over 2 MB reports 3 MB.
    val was = (size + MEGABYTE - 1) / MEGABYTE
    return TemporaryFileRefusedException(
      "A temporary file is at most ${mb} MB, and that one is ${if (atLeast) "more than " else ""}$was MB " +
        "(an administrator sets this as ${Tunable.TEMPORARY_FILE_MB.label})",
    )
  }

  companion object {
    /** Declared types that say nothing about the content, so the file's name decides instead. */
    private val GENERIC = setOf("application/octet-stream", "application/x-www-form-urlencoded", "binary/octet-stream")

    /** The prefix of the key a kept file is known by in the session store. */
    const val KEY_PREFIX = "temp."

    /** The id a key names, or {@code null} for anything that is not one of these keys. */
    fun idOf(key: String): Long? =
      key.trim().takeIf { it.startsWith(KEY_PREFIX) }?.removePrefix(KEY_PREFIX)?.toLongOrNull()

    /** The time left on a file in seconds, rounded up and never below zero. */
    fun secondsLeft(file: TemporaryFile, now: OffsetDateTime = OffsetDateTime.now()): Long =
      ((Duration.between(now, file.expiresAt).toMillis() + 999) / 1000).coerceAtLeast(0)

    private const val MEGABYTE = 1024L * 1024
    // The most bytes held in one stored part.
    private const val PART_BYTES = 1024 * 1024
    private const val MAX_NAME = 255
  }
}

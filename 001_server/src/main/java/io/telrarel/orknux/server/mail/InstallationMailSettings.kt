package io.telrarel.orknux.server.mail

import io.telrarel.orknux.server.user.EmailInvalidException
import io.telrarel.orknux.server.user.UserAPI
import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The outbound-mail settings an admin has stored from the console — the single row id 1, read from the
 * repository on every call.
 *
 * Nothing in here validates the settings by actually connecting: a save is accepted from the form alone.
 */
@Service
internal open class InstallationMailSettings(
  private val rows: StoredInstallationMailRepository,
) {
  /** What an admin stored from the console, or `null` when none is set or its host is blank. */
  fun stored(): StoredInstallationMail? = rows.findByIdOrNull(1L)?.takeIf { it.isNotBlankHost() }

  /**
   * A stored row with a blank host counts as no settings at all.
   */
  private fun StoredInstallationMail.isNotBlankHost(): Boolean = host.isNotBlank()

  /**
   * Stores the settings from a console save, refusing an unusable row with its own error. The host and the
   * sender are trimmed before they are checked.
   */
  @Transactional
  open fun set(
    input: InstallationMailInput,
    by: String,
  ): StoredInstallationMail {
    val host = input.host.trim()
    val from = input.from.trim()
    if (host.isEmpty() || from.isEmpty()) throw InstallationMailIncompleteException()
    if (host.length > 255 || host.any { it.isWhitespace() }) throw InstallationMailHostInvalidException(host)
    // Port is optional; when given it must be a valid TCP port, 1 to 65535, so 0 and 65536 are
    // refused.
    input.port?.let { if (it !in 1..65535) throw InstallationMailPortInvalidException(it) }
    // 320 is the overall address length cap checked here before the pattern match.
    if (from.length > 320 || !UserAPI.EMAIL.matches(from)) {
      throw EmailInvalidException(from)
    }

    // Updates row 1 in place when present, so a blank password can fall back to the value already
    // stored.
    val row = rows.findByIdOrNull(1L) ?: StoredInstallationMail()
    // A blank or whitespace-only username becomes null, meaning no account; longer names are cut
    // to 255 characters rather than refused.
    val username = input.username?.trim()?.takeIf { it.isNotEmpty() }?.take(255)
    row.apply {
      this.host = host
      port = input.port
      this.username = username
      // A blank password keeps the stored one; without an account no password is kept.
      password =
        if (username == null) null else input.password?.takeIf { it.isNotBlank() }?.trim() ?: row.password
      this.from = from
      security = input.security
      lastModifiedAt = OffsetDateTime.now()
      lastModifiedBy = by
    }
    return rows.save(row)
  }

  /** Removes the stored settings; returns whether there were any. */
  @Transactional
  open fun clear(): Boolean {
    // Checked first so clearing twice returns false instead of deleting nothing.
    if (!rows.existsById(1L)) return false
    rows.deleteById(1L)
    return true
  }
}

package io.telrarel.orknux.server.security

import io.telrarel.orknux.connector.Addresses
import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.net.URI
import java.time.OffsetDateTime

/**
 * Where this installation is reached: the saved address when there is one, otherwise the configured one.
 */
@Service
class InstallationAddress(
  private val web: WebProperties,
  private val settings: InstallationSettingRepository?,
) {

  /**
   * NAME is the key the saved address is stored under; stored() maps a blank saved value to null,
   * so base() then uses the configured one.
   */
  companion object {
    const val NAME = "web.base.url"

    /** Longest address accepted. */
    const val MAX_LENGTH = 500

    /** An address fixed to [url], with nowhere to save one. Writing it fails. */
    fun fixed(url: String): InstallationAddress = InstallationAddress(WebProperties(baseUrl = url), null)
  }

  /** Where this is reached, looked up afresh each time it is asked. */
  fun base(): String = stored() ?: configured()

  /** As configured, whatever was saved. */
  fun configured(): String = web.baseUrl.trim().trimEnd('/')

  /** What was saved, if anything. */
  fun stored(): String? =
    settings?.findByIdOrNull(NAME)?.value?.trim()?.trimEnd('/')?.ifEmpty { null }

  /** Saves it, or with an empty one takes it back to being configured. Refused when it is not an address. */
  @Transactional
  fun set(url: String?, by: String) {
    // An instance made by fixed has no repository, so saving through it throws
    // IllegalArgumentException here.
    val repository = requireNotNull(settings)
    val given = Addresses.withScheme(url.orEmpty()).trimEnd('/')
    // Blank input removes the saved row, so base() goes back to the configured address.
    if (given.isEmpty()) {
      repository.deleteById(NAME)
      return
    }
    // Checked at the save, not later at each use of it.
    if (!isAddress(given)) throw InstallationAddressInvalidException(given)
    // The existing row is updated in place when there is one, so NAME always has at most one saved
    // value.
    repository.save((repository.findByIdOrNull(NAME) ?: InstallationSetting(NAME)).apply {
      value = given
      lastModifiedAt = OffsetDateTime.now()
      lastModifiedBy = by
    })
  }

  /** An http or https address with a host, no query or fragment, and no longer than [MAX_LENGTH]. */
  private fun isAddress(given: String): Boolean = runCatching {
    // Malformed syntax makes the URI constructor throw, which counts as not an address rather than
    // failing the save with a parse error.
    val parsed = URI(given)
    (parsed.scheme == "http" || parsed.scheme == "https") &&
      !parsed.host.isNullOrBlank() &&
      parsed.rawQuery == null && parsed.rawFragment == null &&
      given.length <= MAX_LENGTH
  }.getOrDefault(false)
}

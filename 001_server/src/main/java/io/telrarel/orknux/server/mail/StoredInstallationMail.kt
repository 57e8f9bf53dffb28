package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailSecurity
import io.telrarel.orknux.connector.security.SecretConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * The installation's outbound mail server, persisted as a single row.
 *
 * The password is encrypted at rest through [SecretConverter].
 */
@Entity
@Table(name = "installation_mail")
class StoredInstallationMail(
    /** Fixed singleton key — the installation has at most one mail server. */
    @Id
    @Column(name = "id")
    val id: Long = ONLY,

    @Column(name = "host", nullable = false, length = LONGEST_HOST)
    var host: String = "",

    @Column(name = "port")
    var port: Int? = null,

    @Column(name = "username", length = LONGEST_HOST)
    var username: String? = null,

    @Convert(converter = SecretConverter::class)
    @Column(name = "password", length = 4000)
    var password: String? = null,

    @Column(name = "from_address", nullable = false, length = LONGEST_ADDRESS)
    var from: String = "",

    @Enumerated(EnumType.STRING)
    @Column(name = "security", nullable = false, length = 16)
    var security: MailSecurity = MailSecurity.STARTTLS,

    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "orknux",
) {
    /**
     * ONLY is the default id for every instance, so saving any new entity overwrites the single
     * row instead of adding one; the repository is read and written by this key.
     */
    companion object {
        /**
         * Must stay a compile-time constant because it is used as a default id value.
         */
        const val ONLY = 1L
        /**
         * Also caps the username column, so a username longer than 255 characters fails at the
         * database rather than being truncated here.
         */
        const val LONGEST_HOST = 255

        // Longest e-mail address accepted for the sender.
        const val LONGEST_ADDRESS = 320
    }
}

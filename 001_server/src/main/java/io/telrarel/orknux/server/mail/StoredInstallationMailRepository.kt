package io.telrarel.orknux.server.mail

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Persistence for the installation's one outbound-mail row, keyed by a
 * fixed id.
 */
interface StoredInstallationMailRepository : JpaRepository<StoredInstallationMail, Long>

/*
 * Looks up one client credential by its stored hash, and lists one person's credentials newest
 * first, matching the username without regard to case.
 */
package io.telrarel.orknux.server.client

import org.springframework.data.jpa.repository.JpaRepository

interface ClientCredentialRepository : JpaRepository<ClientCredential, Long> {
    fun findByCredentialHash(credentialHash: String): ClientCredential?
    fun findByUsernameIgnoreCaseOrderByCreatedAtDesc(username: String): List<ClientCredential>
}

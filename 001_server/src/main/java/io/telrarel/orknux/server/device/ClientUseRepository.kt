/*
 * Spring Data derives each query from its method name: one row by owner, kind and name, or lists
 * with the most recently seen first.
 */
package io.telrarel.orknux.server.device

import org.springframework.data.jpa.repository.JpaRepository

interface ClientUseRepository : JpaRepository<ClientUse, Long> {
    fun findByUsernameAndKindAndName(username: String, kind: String, name: String): ClientUse?
    fun findAllByOrderByLastSeenDesc(): List<ClientUse>
    fun findByUsernameAndKindOrderByLastSeenDesc(username: String, kind: String): List<ClientUse>
}

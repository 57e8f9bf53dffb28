// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.user

import org.springframework.stereotype.Component

/** Data access for [AppUser]. */
@Component
class AppUserRepository {
    fun findByUsername(username: String): AppUser? = null
}

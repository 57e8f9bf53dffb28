package io.telrarel.orknux.server.user

import org.springframework.data.jpa.repository.JpaRepository

/** The people the installation knows, by id and by username. */
interface AppUserRepository : JpaRepository<AppUser, Long> {

    /**
     * Null when no one has that username; usernames are unique, so one at most.
     */
    fun findByUsername(username: String): AppUser?

    /** Password reset goes by the address a person gives. */
    fun findByEmailIgnoreCase(email: String): List<AppUser>
}

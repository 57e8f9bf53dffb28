package io.telrarel.orknux.server.security

import org.springframework.data.jpa.repository.JpaRepository

/** The installation's roles. */
interface RoleRepository : JpaRepository<Role, Long> {

    /** The roles the installation came with; the migration seeds the administrators' one. */
    fun findByBuiltinTrue(): List<Role>

    /**
     * Names differing only by case count as one role here.
     */
    fun findByNameIgnoreCase(name: String): Role?
}

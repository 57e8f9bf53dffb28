package io.telrarel.orknux.server.transfer

import org.springframework.data.jpa.repository.JpaRepository

interface ComponentTemplateRepository : JpaRepository<ComponentTemplate, Long> {
    /**
     * The match is exact. create stores trimmed names, so callers trim before looking up.
     */
    fun findByName(name: String): ComponentTemplate?

    fun findAllByOrderByNameAsc(): List<ComponentTemplate>
}

package io.telrarel.orknux.connector.connection

import org.springframework.data.jpa.repository.JpaRepository

interface ConnectionRepository : JpaRepository<Connection, Long> {

    /**
     * Default connection names are unique; the service looks them up here before saving or
     * renaming.
     */
    fun findByName(name: String): Connection?
}

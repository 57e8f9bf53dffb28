package io.telrarel.orknux.connector.connection

import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository

interface McpServerRepository : JpaRepository<McpServer, Long> {

    fun findByWorkspaceId(workspaceId: Long, sort: Sort): List<McpServer>

    /**
     * Names are unique within one workspace; the service looks them up here before adding.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): McpServer?
}

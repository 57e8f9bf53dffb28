/*
 * Provides Spring Data JPA storage for WorkspaceSearch entities keyed by Long ids.
 */
package io.telrarel.orknux.server.embedded

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Declares no queries of its own, so only inherited JpaRepository methods exist.
 */
interface WorkspaceSearchRepository : JpaRepository<WorkspaceSearch, Long>

/*
 * Saves and loads AdminWorkspace entities through Spring Data JPA, by Long id.
 */
package io.telrarel.orknux.server.workspace

import org.springframework.data.jpa.repository.JpaRepository

interface AdminWorkspaceRepository : JpaRepository<AdminWorkspace, Long>

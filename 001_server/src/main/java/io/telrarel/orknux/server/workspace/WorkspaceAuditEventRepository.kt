package io.telrarel.orknux.server.workspace

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor

/** The audit trail, read through specifications built from the filters asked for. */
interface WorkspaceAuditEventRepository :
    JpaRepository<WorkspaceAuditEvent, Long>,
    JpaSpecificationExecutor<WorkspaceAuditEvent>

package io.telrarel.orknux.server.design

import jakarta.persistence.Entity
import jakarta.persistence.Table

/**
 * A catalog grouping the workspace's sheets. `isDefault` marks the default catalog.
 */
@Entity
@Table(name = "sheet_catalog")
class SheetCatalog(
    workspaceId: Long,
    name: String,
    isDefault: Boolean = false,
    createdBy: String,
) : DesignCatalog(
    workspaceId = workspaceId,
    name = name,
    isDefault = isDefault,
    createdBy = createdBy,
)

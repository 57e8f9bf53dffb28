package io.telrarel.orknux.server.design

import jakarta.persistence.Entity
import jakarta.persistence.Table

/** A wireframe catalog; see [DesignCatalog] for the shared catalog shape. */
@Entity
@Table(name = "wireframe_catalog")
class WireframeCatalog(
    workspaceId: Long,
    name: String,
    isDefault: Boolean = false,
    createdBy: String,
) : DesignCatalog(workspaceId = workspaceId, name = name, isDefault = isDefault, createdBy = createdBy)

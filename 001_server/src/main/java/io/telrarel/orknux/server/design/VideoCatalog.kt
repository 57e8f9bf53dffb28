package io.telrarel.orknux.server.design

import jakarta.persistence.Entity
import jakarta.persistence.Table

/** A video catalog; see [DesignCatalog] for the shared catalog shape. */
@Entity
@Table(name = "video_catalog")
class VideoCatalog(
    workspaceId: Long,
    name: String,
    isDefault: Boolean = false,
    createdBy: String,
) : DesignCatalog(workspaceId = workspaceId, name = name, isDefault = isDefault, createdBy = createdBy)

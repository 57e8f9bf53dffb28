package io.telrarel.orknux.server.design

import jakarta.persistence.Entity
import jakarta.persistence.Table

/** A catalog of images within a workspace. */
@Entity
@Table(name = "image_catalog")
class ImageCatalog(
    workspaceId: Long,
    name: String,
    isDefault: Boolean = false,
    createdBy: String,
) : DesignCatalog(workspaceId = workspaceId, name = name, isDefault = isDefault, createdBy = createdBy)

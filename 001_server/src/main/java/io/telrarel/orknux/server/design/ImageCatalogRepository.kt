package io.telrarel.orknux.server.design

/** Repository for image catalogs. */
interface ImageCatalogRepository : DesignCatalogRepository<ImageCatalog>

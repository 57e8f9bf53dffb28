package io.telrarel.orknux.server.design

/**
 * Sheet-catalog persistence.
 */
interface SheetCatalogRepository : DesignCatalogRepository<SheetCatalog>

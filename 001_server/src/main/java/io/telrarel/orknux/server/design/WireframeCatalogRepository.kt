/*
 * Repository for WireframeCatalog; it declares nothing beyond the generic DesignCatalogRepository.
 */
package io.telrarel.orknux.server.design

interface WireframeCatalogRepository : DesignCatalogRepository<WireframeCatalog>

/*
 * Repository for VideoCatalog; it declares nothing beyond the generic DesignCatalogRepository.
 */
package io.telrarel.orknux.server.design

interface VideoCatalogRepository : DesignCatalogRepository<VideoCatalog>

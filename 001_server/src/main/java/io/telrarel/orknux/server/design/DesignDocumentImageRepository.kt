/*
 * Looks up image links by their owning document.
 */
package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository

interface DesignDocumentImageRepository : JpaRepository<DesignDocumentImage, Long> {
    fun findByDocumentId(documentId: Long): List<DesignDocumentImage>
    /**
     * Removes every image link of one document.
     */
    fun deleteByDocumentId(documentId: Long)
}

/*
 * Answers the GraphQL mentionedBy field of a DesignDocument: after checking that the caller may
 * see its workspace, it returns that workspace's other documents that link to it, sorted by name.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.security.WorkspaceAccess

import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/** Dokumenty, które linkują do danego dokumentu. */
@Controller
class DocumentLinksAPI(
    private val links: DocumentLinks,
    private val api: DocumentAPI,
    private val catalogs: DocumentCatalogRepository,
    private val access: WorkspaceAccess,
) {
    @SchemaMapping(typeName = "DesignDocument", field = "mentionedBy")
    @Transactional(readOnly = true)
    fun mentionedBy(document: DesignDocumentView): List<DocumentReferenceView> {
        access.requireVisible(document.workspaceId)
        // Maps catalog id to catalog name; a document whose catalog is missing from this map gets
        // an empty catalog name.
        val named = catalogs.findByWorkspaceIdOrderByNameAsc(document.workspaceId)
            .associate { requireNotNull(it.id) to it.name }
        // Each candidate's stored content is decoded through the document API before its links are
        // searched.
        return links.mentionedBy(document.workspaceId, document.id) { other ->
            api.content.read(other.content, other.workspaceId)
        }.map { DocumentReferenceView(requireNotNull(it.id), it.name, named[it.catalogId] ?: "") }
    }
}

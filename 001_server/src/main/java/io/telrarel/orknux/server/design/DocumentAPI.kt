package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.EditorChatFiles
import io.telrarel.orknux.server.attachment.EditorChatTurn
import io.telrarel.orknux.server.chat.ChatCompaction
import io.telrarel.orknux.server.chat.ChatSentences
import io.telrarel.orknux.server.live.ItemSaved
import io.telrarel.orknux.server.live.LiveKind
import io.telrarel.orknux.server.live.LiveRooms
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository

import java.time.OffsetDateTime

import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Lazy
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The GraphQL surface of design documents and their catalogs: listing, search, writes, and the assistant's chat,
 * translation and completion. Every call is gated by workspace visibility; changes are written to the workspace audit.
 */
@Controller
class DocumentAPI(
    private val documents: DesignDocumentRepository,
    private val workspaces: WorkspaceRepository,
    private val catalogs: DocumentCatalogRepository,
    private val images: DesignDocumentImageRepository,
    private val artifacts: WorkspaceArtifactAPI,
    private val audit: WorkspaceAuditRecorder,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
    @Lazy private val chat: DocumentChat,
    private val files: EditorChatFiles,
    private val links: DocumentLinks,
    @Lazy private val sentences: ChatSentences,
    private val tuning: Tuning = Tuning.DEFAULTS,
    private val revisions: ComponentRevisionRecorder? = null,
    private val published: ApplicationEventPublisher? = null,
    private val rooms: LiveRooms? = null,
    @Lazy private val compaction: ChatCompaction? = null,
    private val recycleBin: RecycleBin,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Document rules and tree work, in `DocumentContent`. */
    val content: DocumentContent = DocumentContent(mapper)

    // =========================================================================== catalogs

    @QueryMapping
    @Transactional(readOnly = true)
    fun documentCatalogs(@Argument workspaceId: Long): List<DocumentCatalogView> {
        access.requireVisible(workspaceId)
        return catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map(::catalogView)
    }

    @MutationMapping
    @Transactional
    fun createDocumentCatalog(@Argument workspaceId: Long, @Argument name: String): DocumentCatalogView {
        access.requireVisible(workspaceId)
        val n = catalogName(name)
        if (catalogs.findByWorkspaceIdAndName(workspaceId, n) != null) throw DocumentCatalogNameTakenException(n)
        val saved = catalogs.save(DocumentCatalog(workspaceId = workspaceId, name = n, createdBy = who()))
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document catalog ${saved.name} added")
        return catalogView(saved)
    }

    @MutationMapping
    @Transactional
    fun renameDocumentCatalog(@Argument id: Long, @Argument name: String): DocumentCatalogView {
        val catalog = catalog(id)
        val n = catalogName(name)
        // Renaming to the same trimmed name writes nothing and records no audit line.
        if (n == catalog.name) return catalogView(catalog)
        // The same catalog under its own name is not a clash; any other catalog with that name is.
        catalogs.findByWorkspaceIdAndName(catalog.workspaceId, n)?.takeIf { it.id != catalog.id }
            ?.let { throw DocumentCatalogNameTakenException(n) }
        val was = catalog.name
        catalog.name = n
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document catalog $was renamed to $n")
        return catalogView(catalogs.save(catalog))
    }

    /** Only an empty catalog can be removed. */
    @MutationMapping
    @Transactional
    fun deleteDocumentCatalog(@Argument id: Long): Boolean {
        val catalog = catalog(id)
        val count = documents.countByCatalogId(id)
        // The count is part of the error, so the caller can say how many documents block the
        // removal.
        if (count > 0) throw DocumentCatalogNotEmptyException(catalog.name, count)
        catalogs.delete(catalog)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document catalog ${catalog.name} removed")
        return true
    }

    // =========================================================================== documents

    @QueryMapping
    @Transactional(readOnly = true)
    fun documents(
        @Argument workspaceId: Long,
        @Argument catalogId: Long?,
        @Argument search: String?,
    ): List<DesignDocumentView> {
        access.requireVisible(workspaceId)
        val catalogsById = catalogNames(workspaceId)
        return documents
            .findAll(
                documentFilter(workspaceId, catalogId, search),
                Sort.by(
                    Sort.Order.desc("updatedAt"),
                    Sort.Order.desc("id"),
                ),
            )
            .map { view(it, catalogsById) }
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun document(@Argument id: Long): DesignDocumentView? {
        val doc = documents.findByIdOrNull(id) ?: return null
        if (!access.canSee(doc.workspaceId)) return null
        return view(doc)
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun searchDocuments(
        @Argument workspaceId: Long,
        @Argument text: String,
        @Argument limit: Int?,
    ): List<DocumentHitView> {
        access.requireVisible(workspaceId)
        return search(workspaceId, text, limit)
    }

    /**
     * The workspace's documents matching [text], with snippets; at most the tuned number of results. The caller checks
     * visibility.
     */
    fun search(workspaceId: Long, text: String, limit: Int?): List<DocumentHitView> {
        val needle = text.trim()
        // A blank search returns nothing rather than every document.
        if (needle.isEmpty()) return emptyList()
        val max = tuning[Tunable.DOCUMENT_SEARCH_RESULTS]
        val catalogsById = catalogNames(workspaceId)
        return documents
            .findAll(
                documentFilter(workspaceId, null, needle),
                Sort.by(
                    Sort.Order.desc("updatedAt"),
                    Sort.Order.desc("id"),
                ),
            )
            // Name matches first; within each group the newest-first order is kept.
            .sortedBy { if (it.name.contains(needle, ignoreCase = true)) 0 else 1 }
            .take((limit ?: max).coerceIn(1, max))
            .map { DocumentHitView(view(it, catalogsById), snippet(it.plainText, needle)) }
    }

    /**
     * Creates a document from a document JSON text, or a blank one when [content] is null. An unknown `pageSize` fails
     * the call; null takes the workspace default, A4 when the workspace has none.
     */
    @MutationMapping
    @Transactional
    fun createDocument(
        @Argument workspaceId: Long,
        @Argument catalogId: Long?,
        @Argument name: String,
        @Argument content: String?,
        @Argument pageSize: String?,
    ): DesignDocumentView {
        access.requireVisible(workspaceId)
        return create(workspaceId, catalogId, name, this.content.read(content, workspaceId), pageSize)
    }

    @Transactional
    fun create(
        workspaceId: Long,
        catalogId: Long?,
        name: String,
        doc: ObjectNode,
        pageSize: String?,
        door: DocumentDoor = DocumentDoor.EDITOR,
        turn: String? = null,
    ): DesignDocumentView {
        access.requireVisible(workspaceId)
        val catalog = if (catalogId != null) {
            val c = catalog(catalogId)
            if (c.workspaceId != workspaceId) throw DocumentCatalogNotFoundException(catalogId)
            c
        } else {
            firstCatalog(workspaceId)
        }
        val stored = stored(doc)
        picturesHere(workspaceId, content.images(doc))
        documentsHere(workspaceId, links.linksIn(doc))
        val now = who()
        // pageSize null = "use the workspace default"; unknown ids fail the call.
        val explicit = pageSize(pageSize)
        val created = documents.save(
            DesignDocument(
                workspaceId = workspaceId,
                catalogId = requireNotNull(catalog.id),
                name = cleanName(name),
                content = stored,
                plainText = content.plainText(doc),
                pageSize = explicit?.name ?: documentPageSizeDefault(workspaceId),
                createdBy = now,
                updatedBy = now,
                updatedVia = door.name,
                updatedTurn = turn,
            ),
        )
        keepImages(created, doc)
        if (door != DocumentDoor.RESTORE) audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document ${created.name} added")
        return view(created)
    }

    /**
     * Recreates a deleted document from a revision snapshot: a blank document in the given catalog (when it is still in
     * this workspace, else the default one), then restored from the snapshot through [restore].
     */
    @Transactional
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): DesignDocumentView {
        access.requireVisible(workspaceId)
        val name = ComponentSnapshot.nameIn(snapshot, mapper)
        // A catalog that was deleted or now sits in another workspace is dropped, and create then
        // files the document in the default catalog.
        val filed = catalogId?.let { catalogs.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }?.id
        // The RESTORE door keeps create from auditing the blank shell; restore writes the content
        // unaudited as well.
        val shell = create(
            workspaceId, filed, name, content.read(null, workspaceId), null, DocumentDoor.RESTORE,
        )
        return restore(shell.id, snapshot)
    }

    @MutationMapping
    @Transactional
    fun renameDocument(@Argument id: Long, @Argument name: String): DesignDocumentView {
        val doc = find(id)
        val was = doc.name
        val n = cleanName(name)
        if (n == was) return view(doc)
        doc.name = n
        touch(doc)
        audit.record(doc.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document $was renamed to $n")
        return view(documents.save(doc))
    }

    @MutationMapping
    @Transactional
    fun moveDocument(@Argument id: Long, @Argument catalogId: Long): DesignDocumentView {
        val doc = find(id)
        val catalog = catalog(catalogId)
        if (catalog.workspaceId != doc.workspaceId) throw DocumentCatalogNotFoundException(catalogId)
        if (catalog.id == doc.catalogId) return view(doc)
        doc.catalogId = catalogId
        touch(doc)
        audit.record(doc.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document ${doc.name} moved to ${catalog.name}")
        return view(documents.save(doc))
    }

    /** The editor's save — a revision check first, then the one write path. */
    @MutationMapping
    @Transactional
    fun saveDocument(
        @Argument id: Long,
        @Argument content: String,
        @Argument revision: Int?,
        @Argument pageSize: String?,
        @Argument orientation: String?,
        @Argument margins: String?,
        @Argument language: String?,
        @Argument via: String?,
        @Argument viewer: String?,
    ): DesignDocumentView {
        // Holds the row at the expected revision; no row held means someone saved in between.
        if (revision != null && documents.holdRevision(id, revision) == 0) {
            // The conditional hold found no row at that revision, so the save is refused; find
            // still turns an unseen or missing id into not found.
            throw DocumentChangedException(find(id).name)
        }
        val doc = find(id)
        // The hold passed, yet the loaded row may differ; this second comparison refuses the save
        // when the revision read here is not the one expected.
        if (revision != null && revision != doc.revision) throw DocumentChangedException(doc.name)
        pageSize?.let {
            // A blank size yields null from pageSize and is refused here too, so a save can never
            // clear the size the way a create falls back to the default.
            doc.pageSize = pageSize(it)?.name ?: throw DocumentPageSizeInvalidException(it)
        }
        orientation?.let {
            doc.orientation = DocumentOrientation.of(it)?.name
                ?: throw DocumentSettingInvalidException("orientation", it, "PORTRAIT or LANDSCAPE")
        }
        margins?.let {
            doc.margins = DocumentMargins.of(it)?.name
                ?: throw DocumentSettingInvalidException("margins", it, "NORMAL, NARROW or WIDE")
        }
        language?.let {
            // A blank language clears the setting; any other unknown value fails the call and
            // lists the accepted ones.
            doc.language = if (it.isBlank()) {
                null
            } else {
                DocumentLanguages.of(it) ?: throw DocumentSettingInvalidException(
                    "language", it, DocumentLanguages.ALL.joinToString(" or "),
                )
            }
        }
        val node = this.content.read(content, doc.workspaceId)
        // The viewer names the saving client; a blank one counts as none.
        return write(doc, node, DocumentDoor.fromEditor(via), viewer = viewer?.takeIf { it.isNotBlank() })
    }

    /** The page size new documents of the workspace start on, A4 when the workspace has none or an unknown one. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun documentPageSizeDefault(@Argument workspaceId: Long): String =
        DocumentPageSize.of(access.requireVisible(workspaceId).documentPageSize)?.name ?: "A4"

    /** Only the workspace's administrators may change it. */
    @MutationMapping
    @Transactional
    fun setDocumentPageSizeDefault(@Argument workspaceId: Long, @Argument pageSize: String): String {
        val workspace = access.requireAdministers(workspaceId)
        val size = pageSize(pageSize) ?: throw DocumentPageSizeInvalidException(pageSize)
        workspace.documentPageSize = size.name
        workspaces.save(workspace)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "New documents start on ${size.name} pages")
        return size.name
    }

    /** A whole-document write by a tool, or by the chat when it names its [turn]. */
    @Transactional
    fun saveContent(id: Long, doc: ObjectNode, turn: String? = null): DesignDocumentView {
        val held = find(id)
        return write(
            held,
            content.checked(doc, held.workspaceId),
            if (turn == null) DocumentDoor.TOOL else DocumentDoor.CHAT,
            updatedTurn = turn,
        )
    }

    /** Reverts the document to a snapshot, its page settings and language included. */
    @Transactional
    fun restore(id: Long, snapshot: String): DesignDocumentView {
        val doc = find(id)
        val settings = ComponentSnapshot.documentIn(snapshot, mapper)
        // Absent or unknown settings keep what the document has.
        settings.pageSize?.let { doc.pageSize = DocumentPageSize.of(it)?.name ?: doc.pageSize }
        settings.orientation?.let { doc.orientation = DocumentOrientation.of(it)?.name ?: doc.orientation }
        settings.margins?.let { doc.margins = DocumentMargins.of(it)?.name ?: doc.margins }
        // The language may be null in the snapshot, so whether it is adopted depends on the snapshot having kept it.
        if (settings.languageKept) doc.language = DocumentLanguages.of(settings.language)
        // Pictures and links are not checked, since the snapshot held them when it was taken.
        return write(doc, content.read(settings.content, doc.workspaceId), DocumentDoor.RESTORE, checkPictures = false, audited = false)
    }

    @MutationMapping
    @Transactional
    fun deleteDocument(@Argument id: Long): Boolean {
        val doc = find(id)
        // Into the recycle bin first, then the picture rows and the document itself.
        recycleBin.bin(doc)
        images.deleteByDocumentId(requireNotNull(doc.id))
        documents.delete(doc)
        // Revisions are forgotten only when a recorder is present.
        revisions?.forget(ComponentRevisionKind.DOCUMENT, requireNotNull(doc.id))
        audit.record(doc.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document ${doc.name} removed")
        return true
    }

    // =========================================================================== the assistant

    /**
     * Asks the assistant about one document with the given chat model. The answer comes back with whether the document
     * changed meanwhile, its current state and, when the conversation was compacted, what the compaction did.
     */
    @MutationMapping
    fun askDocument(
        @Argument id: Long,
        @Argument modelId: Long,
        @Argument messages: List<DocumentChatTurnInput>,
        @Argument readOnly: Boolean?,
    ): DocumentAnswerView {
        val doc = find(id)
        val turns = files.turns(doc.workspaceId, who(), messages.map { EditorChatTurn(it.role, it.content, it.attachmentIds ?: emptyList()) })
        // Attachments are resolved before this check, so a conversation of only assistant turns
        // fails without reaching the model.
        if (turns.none { it.role == "user" }) throw DocumentAnswerFailedException("there is nothing to answer")
        // A failed compaction is logged and the whole conversation is answered instead.
        val folded = compaction?.let { runCatching { it.compactTurns(workspaces.findByIdOrNull(doc.workspaceId), turns, modelId) }
            .onFailure { log.warn("The document chat could not be compacted; it is answered whole", it) }.getOrNull() }
        val answer = chat.answer(
            view(doc),
            modelId,
            folded?.first ?: turns,
            who(),
            readOnly == true,
        )
        // The document is read again after the answer because the chat may have written it, which
        // the revision comparison reveals.
        val after = find(id)
        return DocumentAnswerView(answer, after.revision != doc.revision, view(after), folded?.second?.let { DocumentCompactionView(it.summary, it.replaced, it.kept) })
    }

    /**
     * Translates the selected text into [language], with the text [before] and [after] the selection as context.
     * Returns the translated text.
     */
    @MutationMapping
    fun translateDocumentText(
        @Argument id: Long,
        @Argument modelId: Long,
        @Argument text: String,
        @Argument language: String,
        @Argument before: String?,
        @Argument after: String?,
    ): String {
        val doc = find(id)
        val target = TranslationLanguages.of(language) ?: throw DocumentTranslationLanguageException(language)
        if (text.isBlank()) throw DocumentAnswerFailedException("there is nothing to translate")
        val max = tuning[Tunable.DOCUMENT_SELECTION_CHARACTERS]
        if (text.length > max) throw DocumentSelectionTooLongException(text.length, max)
        // Each side is capped; `before` keeps its end (nearest the selection), `after` its start. An absent side sends nothing.
        val m = tuning[Tunable.DOCUMENT_SELECTION_CONTEXT_CHARACTERS]
        val shown = view(doc)
        // With a context of 100 characters, a 300-character before sends its last 100 and an after
        // sends its first 100.
        val (left, right) = (before ?: "").takeLast(m) to (after ?: "").take(m)
        // The workspace's companion model is tried first; if it fails, the asked model translates.
        val chainModelId = workspaces.findByIdOrNull(doc.workspaceId)?.companionModelId
        // When the companion model is the asked model it is called once only; any failure of the
        // companion call retries with the asked model.
        if (chainModelId != null && chainModelId != modelId) {
            return runCatching { chat.translate(shown, chainModelId, text, left, right, target, who()) }
                .getOrElse { chat.translate(shown, modelId, text, left, right, target, who()) }
        }
        return chat.translate(shown, modelId, text, left, right, target, who())
    }

    /** A completion of the sentence at the cursor, or null; the work lives in `ChatSentences`. */
    @QueryMapping
    fun documentCompletion(
        @Argument id: Long,
        @Argument before: String,
        @Argument after: String?,
        @Argument page: Int?,
    ): String? {
        val doc = find(id)
        val m = tuning[Tunable.DOCUMENT_COMPLETION_CONTEXT_CHARACTERS]
        // `after` gets a quarter of the room `before` gets.
        return sentences.inDocument(doc.workspaceId, requireNotNull(doc.id), doc.name, page, before.takeLast(m), (after ?: "").take(m / 4))
    }

    // =========================================================================== helpers

    /** A document the caller can see; any other id is not found. */
    fun find(id: Long): DesignDocument {
        val doc = documents.findByIdOrNull(id) ?: throw DocumentNotFoundException(id)
        // A document of a workspace the caller cannot see reports not found, the same as a missing
        // id, so its existence is not revealed.
        if (!access.canSee(doc.workspaceId)) throw DocumentNotFoundException(id)
        return doc
    }

    fun catalog(id: Long): DocumentCatalog {
        val catalog = catalogs.findByIdOrNull(id) ?: throw DocumentCatalogNotFoundException(id)
        // A catalog in a workspace the caller cannot see fails the visibility check rather than
        // reporting not found.
        access.requireVisible(catalog.workspaceId)
        return catalog
    }

    /** The default catalog: the one named General if present, else the alphabetically first, else a new “General”. */
    fun firstCatalog(workspaceId: Long): DocumentCatalog =
        catalogs.findByWorkspaceIdAndName(workspaceId, "General")
            ?: catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).firstOrNull()
            ?: catalogs.save(DocumentCatalog(workspaceId = workspaceId, name = "General", createdBy = who()))
                .also { audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document catalog ${it.name} added") }

    /** The stored document with its links to other documents named (`DocumentLinks.named`). */
    fun tree(held: DesignDocument): ObjectNode = links.named(content.read(held.content, held.workspaceId), held.workspaceId)

    /** The audit line of a finished export. */
    fun exported(held: DesignDocument, format: String) {
        audit.record(held.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document ${held.name} exported as $format")
    }

    fun view(held: DesignDocument, named: Map<Long, String>? = null): DesignDocumentView {
        // Lists pass the workspace's catalog names to spare a lookup per document; an unknown
        // catalog shows an empty name.
        val catalogName = (named?.get(held.catalogId)) ?: catalogs.findByIdOrNull(held.catalogId)?.name ?: ""
        // The content carries the linked documents' names; the snippet is the start of the plain text.
        return DesignDocumentView(
            id = requireNotNull(held.id),
            workspaceId = held.workspaceId,
            catalogId = held.catalogId,
            catalogName = catalogName,
            name = held.name,
            content = linked(held),
            pageSize = held.pageSize,
            revision = held.revision,
            words = wordCount(held.plainText),
            excerpt = Regex("\\s+").replace(held.plainText, " ").take(tuning[Tunable.DOCUMENT_SNIPPET_CHARACTERS]),
            images = images.findByDocumentId(requireNotNull(held.id)).map { it.artifactId },
            createdBy = held.createdBy,
            createdAt = held.createdAt.toString(),
            updatedBy = held.updatedBy,
            updatedAt = held.updatedAt.toString(),
            orientation = held.orientation,
            margins = held.margins,
            language = held.language,
            page = DocumentPage.of(held),
            updatedVia = held.updatedVia,
        )
    }

    /** The stored JSON, with the linked documents' names filled in when it holds any link. */
    private fun linked(doc: DesignDocument): String =
        if (!doc.content.contains("\"documentLink\"")) doc.content else content.write(tree(doc))

    /**
     * Leading whitespace gives an empty first piece, which the blank filter drops; an empty text
     * counts 0 words.
     */
    private fun wordCount(text: String): Int = Regex("\\s+").split(text).count(String::isNotBlank)

    /** The text around the first match of [needle], as wide as the snippet tuning allows. */
    fun snippet(text: String, needle: String): String =
        documentSnippet(text, needle, tuning[Tunable.DOCUMENT_SNIPPET_CHARACTERS])

    /**
     * The one write path of document content. Newly added pictures and document links are checked against the
     * workspace, a revision is kept before the first save of a visit (unless the same turn wrote last), and the save
     * is audited and published.
     */
    private fun write(
        doc: DesignDocument,
        node: ObjectNode,
        via: DocumentDoor,
        updatedTurn: String? = null,
        checkPictures: Boolean = true,
        audited: Boolean = true,
        viewer: String? = null,
    ): DesignDocumentView {
        val before = images.findByDocumentId(requireNotNull(doc.id)).map { it.artifactId }.toSet()
        // Pictures the document already had are not checked again, so a picture that has since
        // left the workspace does not block a save.
        if (checkPictures) picturesHere(doc.workspaceId, content.images(node).filterNot(before::contains))
        if (checkPictures) {
            val now = links.linksIn(node)
            // Only links the document did not carry yet are checked.
            if (now.isNotEmpty()) documentsHere(doc.workspaceId, now - links.linksIn(content.read(doc.content, doc.workspaceId)))
        }
        val stored = stored(node)
        // Without a viewer, or without live rooms, every save counts as the first of a visit.
        val key = LiveRooms.Key(LiveKind.DOCUMENT, requireNotNull(doc.id))
        // The boolean chain reads as viewer == null || (rooms?.firstSave(key, viewer) ?: true), so
        // a missing room registry treats every save as the first.
        val first = viewer == null || rooms?.firstSave(key, viewer) ?: true
        // A revision is kept only on the first save of a visit, and a chat turn writing again over
        // its own last write adds no second revision.
        if (first && (updatedTurn == null || doc.updatedTurn != updatedTurn)) revisions?.saved(doc)
        doc.content = stored
        doc.plainText = content.plainText(node)
        // The revision rises by one on every write, audited or not, which is what saveDocument and
        // askDocument compare against.
        doc.revision++
        doc.updatedVia = via.name
        doc.updatedTurn = updatedTurn
        touch(doc)
        val saved = documents.save(doc)
        keepImages(saved, node)
        // Only the first save of a visit is audited, so repeated saves from one viewer make one
        // audit line.
        if (audited && first) audit.record(saved.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Document ${saved.name} saved")
        // The event carries the saving viewer so live clients can tell their own save from
        // another's.
        published?.publishEvent(
            ItemSaved(
                LiveKind.DOCUMENT, requireNotNull(saved.id), saved.revision.toLong(), viewer, who(),
            ),
        )
        return view(saved)
    }

    /** Every added picture must be a stored artifact of this workspace. */
    private fun picturesHere(workspaceId: Long, added: List<String>) {
        for (pictureId in added) {
            artifacts.storedOf(workspaceId, pictureId)
                ?: throw DocumentContentInvalidException("there is no picture $pictureId in this workspace")
        }
    }

    /** Every added link must name a document of this workspace. */
    private fun documentsHere(workspaceId: Long, added: Set<Long>) {
        val present = links.here(workspaceId, added)
        added.firstOrNull { it !in present }?.let {
            throw DocumentContentInvalidException("there is no document $it in this workspace to link to")
        }
    }

    /** Replaces the document's picture rows with the pictures the content holds. */
    private fun keepImages(doc: DesignDocument, node: ObjectNode) {
        val id = requireNotNull(doc.id)
        // Rows are replaced wholesale; a picture used twice in the content gets two rows.
        images.deleteByDocumentId(id)
        // The deletes reach the database before the new rows are saved.
        images.flush()
        for (pictureId in content.images(node))
            images.save(DesignDocumentImage(documentId = id, artifactId = pictureId))
    }

    /** The document as stored JSON, refused when longer than the tuned limit. */
    private fun stored(doc: ObjectNode): String {
        val written = content.write(doc)
        val most = tuning[Tunable.DOCUMENT_CHARACTERS_MOST]
        // The limit applies to the written JSON, markup included, not to the plain text.
        if (written.length > most) throw DocumentTooLargeException(written.length, most)
        return written
    }

    private fun catalogNames(workspaceId: Long): Map<Long, String> = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).associate { requireNotNull(it.id) to it.name }

    private fun catalogView(catalog: DocumentCatalog) = DocumentCatalogView(
        id = requireNotNull(catalog.id),
        workspaceId = catalog.workspaceId,
        name = catalog.name,
        documentCount = documents.countByCatalogId(requireNotNull(catalog.id)).toInt(),
        createdBy = catalog.createdBy,
        createdAt = catalog.createdAt.toString(),
    )

    private fun touch(doc: DesignDocument) {
        doc.updatedBy = who()
        doc.updatedAt = OffsetDateTime.now()
    }

    /**
     * A value given but unknown fails loudly; a null or blank value is no pick at all, and the caller falls back to
     * the workspace default.
     */
    private fun pageSize(asked: String?): DocumentPageSize? {
        // Null or blank is no choice, so create falls back to the workspace default.
        if (asked.isNullOrBlank()) return null
        return DocumentPageSize.of(asked) ?: throw DocumentPageSizeInvalidException(asked)
    }

    private fun cleanName(name: String): String {
        val n = name.trim()
        // The length limit applies after trimming, so surrounding spaces do not count towards the
        // 200.
        if (n.isEmpty() || n.length > 200) throw DocumentNameInvalidException()
        return n
    }

    private fun catalogName(name: String): String {
        val n = name.trim()
        // Catalog names allow at most 120 characters after trimming.
        if (n.isEmpty() || n.length > 120) throw DocumentCatalogNameInvalidException()
        return n
    }

    /**
     * An anonymous or unauthenticated context falls through to ActingIn.actor(), and to "orknux"
     * when that is null too.
     */
    private fun who(): String =
        SecurityContextHolder.getContext().authentication
            ?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }?.name
            ?: ActingIn.actor()
            ?: "orknux"
}

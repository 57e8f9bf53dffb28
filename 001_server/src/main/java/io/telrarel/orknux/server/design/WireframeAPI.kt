package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.EditorChatFiles
import io.telrarel.orknux.server.attachment.EditorChatTurn
import io.telrarel.orknux.server.live.ItemSaved
import io.telrarel.orknux.server.live.LiveKind
import io.telrarel.orknux.server.live.LiveRooms
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.time.OffsetDateTime
import java.util.Base64

import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

import tools.jackson.databind.ObjectMapper

/**
 * GraphQL for the drawing board.
 *
 * Element validation runs through [WireframeDocument.read]; name and workspace-visibility checks
 * run in [find], [createWireframe] and [renameWireframe]. Writes return the stored wireframe and
 * append one plain-language line to the workspace audit log.
 */
@Controller
class WireframeAPI(
    private val wireframes: WireframeRepository,
    private val audit: WorkspaceAuditRecorder,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
    @Lazy private val chat: WireframeChat,
    private val files: EditorChatFiles,
    /** Reads uploaded pictures so they can be carried inline in an exported page. */
    @Lazy private val exports: DocumentExports,
    private val tuning: Tuning = Tuning.DEFAULTS,
    /** Publishes an [ItemSaved] after every save. */
    private val published: ApplicationEventPublisher? = null,
    /** Live sessions — read here so only the first save of a session is audited. */
    private val rooms: LiveRooms? = null,
    /** The catalogs a wireframe is filed into; optional. */
    private val catalogs: DesignCatalogs? = null,
    /** Republishes a hosted wireframe's page when the wireframe changes. */
    private val hosting: WireframeHosting? = null,
    /** The Recycle Bin; a deleted wireframe is binned before it is removed. */
    private val recycleBin: RecycleBin? = null,
) {
    private val document = WireframeDocument(mapper)

    /**
     * The workspace's wireframes, newest change first, narrowed to one catalog when [catalogId]
     * is given. A row without a catalog counts as filed in the default catalog.
     */
    @QueryMapping
    @Transactional
    fun wireframes(
        @Argument workspaceId: Long,
        @Argument catalogId: Long?,
    ): List<WireframeView> {
        access.requireVisible(workspaceId)
        val named = catalogNames(workspaceId)
        val hosted = hosting?.hostedIn(workspaceId) ?: emptyMap()
        // Hosting ids are read once for the whole listing and looked up per row, instead of one
        // query per wireframe.
        return wireframes.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId)
            .map { view(it, named, it.id?.let(hosted::get)) }
            .filter { catalogId == null || it.catalogId == catalogId.toString() }
    }

    /** One wireframe, or null when it does not exist. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun wireframe(
        @Argument id: Long,
    ): WireframeView? {
        // An unknown id returns null before any visibility check, unlike find, which throws.
        val wireframe = wireframes.findByIdOrNull(id) ?: return null
        access.requireVisible(wireframe.workspaceId)
        return view(wireframe)
    }

    @MutationMapping
    @Transactional
    fun createWireframe(
        @Argument workspaceId: Long,
        @Argument name: String,
        @Argument document: String?,
        @Argument catalogId: Long? = null,
    ): WireframeView {
        access.requireVisible(workspaceId)
        val filedUnder = catalogs?.resolve(workspaceId, DesignCatalogKind.WIREFRAME, catalogId)
        val elements = checked(document)
        val who = who()
        val wireframe =
            wireframes.save(
                Wireframe(
                    workspaceId = workspaceId,
                    name = cleanName(name),
                    document = this.document.write(elements),
                    createdBy = who,
                    updatedBy = who,
                    catalogId = filedUnder,
                ),
            )
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} added")
        return view(wireframe)
    }

    /** Renames a wireframe — one audited change line. The document is not touched. */
    @MutationMapping
    @Transactional
    fun renameWireframe(
        @Argument id: Long,
        @Argument name: String,
    ): WireframeView {
        val wireframe = find(id)
        val previous = wireframe.name
        val next = cleanName(name)
        // An unchanged name after trimming returns early, so neither the update stamp nor the
        // audit log moves.
        if (next == previous) return view(wireframe)
        wireframe.name = next
        // Renaming stamps the change but leaves the revision alone, so an editor holding the
        // current revision can still save afterwards.
        touch(wireframe)
        audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe $previous renamed to $next")
        val saved = wireframes.save(wireframe)
        // A hosted page shows the wireframe's name, so the artifact is republished with it.
        hosting?.refresh(saved) { page(saved, this.document.stored(saved.document)) }
        return view(saved)
    }

    /**
     * Saves the whole document, exactly as the editor holds it. The element list is validated
     * wholesale.
     *
     * A non-blank [viewer] attributes the change; with one, only the first save of a live session
     * writes an audit line. Without a viewer every save is audited.
     *
     * [revision], when given, refuses a save made from a revision that is no longer the stored
     * one. Omitting it skips the check.
     */
    @MutationMapping
    @Transactional
    fun saveWireframe(
        @Argument id: Long,
        @Argument document: String,
        @Argument revision: Int?,
        @Argument viewer: String?,
    ): WireframeView {
        // Claiming the revision fails when another save got there first.
        if (revision != null && wireframes.holdRevision(id, revision) == 0)
            throw WireframeChangedException(find(id).name)
        val wireframe = find(id)
        // A second check against the row as read, so a save made from an old revision is refused
        // even when the claim above succeeded.
        if (revision != null && revision != wireframe.revision) throw WireframeChangedException(wireframe.name)
        return write(wireframe, checked(document), viewer?.takeIf(String::isNotBlank))
    }

    /** Saves the given elements as the whole document. */
    @Transactional
    fun saveElements(
        id: Long,
        elements: List<WireframeElement>,
    ): WireframeView {
        val wireframe = find(id)
        return write(wireframe, held(elements))
    }

    /** Moves a wireframe to another catalog of its workspace. */
    @MutationMapping
    @Transactional
    fun moveWireframe(
        @Argument id: Long,
        @Argument catalogId: Long,
    ): WireframeView {
        val wireframe = find(id)
        // Moving needs catalogs configured; without them this fails rather than leaving the
        // wireframe where it is.
        val catalog = requireNotNull(catalogs).catalog(wireframe.workspaceId, DesignCatalogKind.WIREFRAME, catalogId)
        // Moving into the catalog it is already in writes no audit line; the row is still saved
        // either way.
        if (wireframe.catalogId != catalog.id) {
            wireframe.catalogId = catalog.id
            audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} moved to ${catalog.name}")
        }
        return view(wireframes.save(wireframe))
    }

    /**
     * Removes the wireframe, unhosting its page first when it has one, and bins it when a Recycle
     * Bin is configured.
     */
    @MutationMapping
    @Transactional
    fun deleteWireframe(
        @Argument id: Long,
    ): Boolean {
        val wireframe = find(id)
        // Unhosting comes before the row is removed so the hosted page never outlives its
        // wireframe; the audit line is written only when there was a page to unhost.
        hosting?.unhost(id)?.let {
            audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} no longer hosted as a page")
        }
        // The snapshot is taken before the delete, while the name and document are still at hand.
        recycleBin?.bin(wireframe, snapshot(wireframe))
        wireframes.delete(wireframe)
        audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} removed")
        return true
    }

    /**
     * What the Recycle Bin keeps of a wireframe: its name and its document, verbatim — nothing is
     * re-serialized, so a restore brings back exactly what was drawn.
     */
    fun snapshot(wireframe: Wireframe) = mapper.writeValueAsString(mapOf("name" to wireframe.name, "document" to wireframe.document))

    /** Puts a binned wireframe back into the workspace, under a fresh id. */
    @Transactional
    fun recreate(
        workspaceId: Long,
        catalogId: Long?,
        snapshot: String,
    ): WireframeView {
        // The snapshot is the name and document exactly as binned; neither is trimmed or
        // re-validated, and a missing field reads as an empty string.
        val binned = mapper.readTree(snapshot)
        val who = who()
        return view(
            wireframes.save(
                Wireframe(
                    workspaceId = workspaceId,
                    name = binned.path("name").asString(),
                    document = binned.path("document").asString(),
                    createdBy = who,
                    updatedBy = who,
                    catalogId = catalogs?.resolveOrDefault(workspaceId, DesignCatalogKind.WIREFRAME, catalogId),
                ),
            ),
        )
    }

    /**
     * Whole-board export. Works on the document as passed, or on the stored one when none is
     * passed. Pictures are held inline so the file opens on its own.
     */
    @MutationMapping
    fun exportWireframeHtml(
        @Argument id: Long,
        @Argument document: String?,
    ): String {
        val wireframe = find(id)
        // A passed document is validated and size-checked; the stored one is read as already
        // accepted.
        return html(wireframe, if (document == null) this.document.stored(wireframe.document) else checked(document), pictures = true)
    }

    /**
     * The same page for the STORED document. Pictures are held inline only when [pictures] is set;
     * otherwise they stay references.
     */
    fun html(id: Long, pictures: Boolean = false): WireframeHtmlPage {
        val wireframe = find(id)
        return WireframeHtmlPage(wireframe.name, html(wireframe, this.document.stored(wireframe.document), pictures))
    }

    /**
     * Every HTML rendering through here writes an audit line, whether it is a full export or a
     * page with picture references.
     */
    private fun html(
        wireframe: Wireframe,
        elements: List<WireframeElement>,
        pictures: Boolean,
    ) = page(wireframe, elements, inlinePictures = pictures)
        .also { audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} exported as HTML") }

    /** The page the HTML export writes AND the page hosting publishes. */
    private fun page(
        wireframe: Wireframe,
        elements: List<WireframeElement>,
        inlinePictures: Boolean = true,
    ): String {
        // Pictures are fetched here and carried in the page as data URIs.
        val inline: (String) -> String? =
            if (!inlinePictures) {
                { null }
            } else {
                { artifact ->
                    exports.pictureOf(wireframe.workspaceId, artifact)?.let { picture ->
                        "data:${picture.contentType};base64," + Base64.getEncoder().encodeToString(picture.bytes)
                    }
                }
            }
        // With inlining off, every picture stays a reference, because the inline function answers
        // null for each one.
        return WireframeHtml(inline).page(wireframe.name, elements)
    }

    /** Publishes the wireframe as a page. */
    @MutationMapping
    @Transactional
    fun hostWireframe(
        @Argument id: Long,
    ): WireframeView {
        val wireframe = find(id)
        val (_, created) =
            requireNotNull(hosting).host(wireframe) { page(wireframe, this.document.stored(wireframe.document)) }
        // Hosting an already hosted wireframe writes no audit line; only the first hosting is
        // recorded.
        if (created) {
            audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} hosted as a page")
        }
        return view(wireframe)
    }

    /** Stops hosting the wireframe as a page. The designer is unaffected. */
    @MutationMapping
    @Transactional
    fun unhostWireframe(
        @Argument id: Long,
    ): WireframeView {
        val wireframe = find(id)
        requireNotNull(hosting).unhost(id)?.let {
            audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} no longer hosted as a page")
        }
        return view(wireframe)
    }

    /**
     * Asks a conversational model to change the drawing. Fails when no turn comes from the user.
     */
    @MutationMapping
    fun askWireframe(
        @Argument id: Long,
        @Argument modelId: Long,
        @Argument messages: List<WireframeChatTurnInput>,
    ): WireframeAnswerView {
        val wireframe = find(id)
        val turns =
            files.turns(
                wireframe.workspaceId,
                who(),
                messages.map { EditorChatTurn(it.role, it.content, it.attachmentIds ?: emptyList()) },
            )
        // Turns are checked after attachments are resolved, so a conversation holding only
        // non-user turns fails here rather than reaching the model.
        if (turns.none { it.role == "user" }) throw WireframeAnswerFailedException("there is nothing to answer")
        // The view is taken before the answer, so the model works from the drawing as it stood
        // when the question was asked.
        val answer = chat.answer(view(wireframe), modelId, turns, who())
        // Re-read: the answer may have saved a change to the wireframe.
        val fresh = find(id)
        // The answer counts as having changed the drawing only when the revision moved between the
        // two reads; an unchanged revision means nothing was saved.
        return WireframeAnswerView(answer, fresh.revision != wireframe.revision, view(fresh))
    }

    /** The wireframe by id with the visibility rule applied. */
    fun find(id: Long): Wireframe {
        val wireframe = wireframes.findByIdOrNull(id) ?: throw WireframeNotFoundException(id)
        access.requireVisible(wireframe.workspaceId)
        return wireframe
    }

    /**
     * Every incoming document goes through the element limit after parsing, so one too large is
     * refused before anything is saved.
     */
    fun checked(document: String?): List<WireframeElement> = held(this.document.read(document))

    fun view(wireframe: Wireframe): WireframeView =
        view(
            wireframe,
            catalogNames(wireframe.workspaceId),
            hosting?.hostOf(requireNotNull(wireframe.id))?.let(WireframeHosting::idOf),
        )

    /**
     * The default catalog and the catalog names, once per listing rather than once per row — and
     * none at all where no catalogs are configured.
     */
    private fun catalogNames(workspaceId: Long): Pair<Long, Map<Long, String>>? =
        catalogs?.let { requireNotNull(it.defaultOf(workspaceId, DesignCatalogKind.WIREFRAME).id) to it.names(workspaceId, DesignCatalogKind.WIREFRAME) }

    private fun view(
        wireframe: Wireframe,
        named: Pair<Long, Map<Long, String>>?,
        hosted: String?,
    ) = WireframeView(
        id = requireNotNull(wireframe.id),
        workspaceId = wireframe.workspaceId,
        name = wireframe.name,
        document = wireframe.document,
        // Re-parsed rather than stored alongside: a document that no longer parses reads as empty
        // instead of failing the whole listing.
        elementCount = runCatching { document.stored(wireframe.document).size }.getOrDefault(0),
        revision = wireframe.revision,
        createdBy = wireframe.createdBy,
        createdAt = wireframe.createdAt.toString(),
        updatedBy = wireframe.updatedBy,
        updatedAt = wireframe.updatedAt.toString(),
        catalogId = named?.let { (default, _) -> (wireframe.catalogId ?: default).toString() } ?: "",
        catalogName = named?.let { (default, names) -> names[wireframe.catalogId ?: default] } ?: "",
        hostedAs = hosted,
    )

    private fun write(
        wireframe: Wireframe,
        elements: List<WireframeElement>,
        viewer: String? = null,
    ): WireframeView {
        wireframe.document = document.write(elements)
        // Every write moves the revision on by one; saveWireframe compares against this value, so
        // a write that skips the bump would let stale saves through.
        wireframe.revision += 1
        touch(wireframe)
        val saved = wireframes.save(wireframe)
        val wireframeId = requireNotNull(saved.id)
        // A hosted wireframe's page follows it.
        hosting?.refresh(saved) { page(saved, elements) }
        // With a viewer, only the first save of the live session writes an audit line.
        val session = LiveRooms.Key(LiveKind.WIREFRAME, wireframeId)
        // Without a viewer or without live rooms every save is audited; only a named viewer inside
        // a live session is reduced to its first save.
        if (viewer == null || rooms == null || rooms.firstSave(session, viewer)) {
            audit.record(wireframe.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Wireframe ${wireframe.name} saved with ${elements.size} elements")
        }
        // ...and the write itself, announced to other listeners.
        published?.publishEvent(ItemSaved(LiveKind.WIREFRAME, wireframeId, saved.revision.toLong(), viewer, who()))
        return view(saved)
    }

    private fun held(elements: List<WireframeElement>): List<WireframeElement> {
        val most = tuning[Tunable.WIREFRAME_ELEMENTS_MOST]
        // The limit is inclusive: with a most of 500, exactly 500 elements pass and 501 are
        // refused.
        if (elements.size > most) throw WireframeTooLargeException(elements.size, most)
        return elements
    }

    private fun touch(wireframe: Wireframe) {
        wireframe.updatedBy = who()
        wireframe.updatedAt = OffsetDateTime.now()
    }

    private fun cleanName(name: String): String {
        val trimmed = name.trim()
        // Names are measured after trimming, so 200 characters of content with surrounding spaces
        // is accepted; blank names are refused.
        if (trimmed.isEmpty() || trimmed.length > 200) throw WireframeNameInvalidException()
        return trimmed
    }

    /**
     * A signed-in user comes first, then the actor set for work done on someone's behalf, and
     * finally the fixed name when neither is known.
     */
    private fun who(): String = SecurityContextHolder.getContext().authentication?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }?.name ?: ActingIn.actor() ?: "orknux"
}

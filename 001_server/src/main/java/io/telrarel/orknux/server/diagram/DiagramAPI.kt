package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.attachment.EditorChatFiles
import io.telrarel.orknux.server.attachment.EditorChatTurn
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
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * The diagram surface of a workspace: the catalogs diagrams are filed in,
 * the diagrams themselves, and the saves from the editor, the tools and the
 * assistant's chat.
 *
 * Every operation on an existing diagram or catalog resolves its workspace
 * from stored data and checks it with [WorkspaceAccess.requireVisible].
 */
@Controller
class DiagramAPI(
    private val catalogs: DiagramCatalogRepository,
    private val diagrams: DiagramRepository,
    private val nodes: DiagramNodeRepository,
    private val edges: DiagramEdgeRepository,
    private val audit: WorkspaceAuditRecorder,
    private val access: WorkspaceAccess,
    private val mapper: ObjectMapper,
    @Lazy private val chat: DiagramChat,
    private val files: EditorChatFiles,
    private val search: DiagramSearch,
    private val tuning: Tuning = Tuning.DEFAULTS,
    private val published: ApplicationEventPublisher? = null,
    /** Who is editing which diagram; optional, so a plain constructor still builds. */
    private val rooms: LiveRooms? = null,
    /** Keeps revisions of a diagram's earlier states; optional, so a plain constructor still builds. */
    private val revisions: ComponentRevisionRecorder? = null,
    private val recycleBin: RecycleBin,
) {

    /**
     * Built once from the injected mapper and shared by every read and write of drawings.
     */
    val document = DiagramDocument(mapper)

    /** When each diagram last got a revision, as epoch-millis. */
    private val versionedAt = ConcurrentHashMap<Long, Long>()

    // ---- catalogs -------------------------------------------------------------

    @QueryMapping
    @Transactional(readOnly = true)
    fun diagramCatalogs(@Argument workspaceId: Long): List<DiagramCatalogView> {
        access.requireVisible(workspaceId)
        return catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map { it.view() }
    }

    @MutationMapping
    @Transactional
    fun createDiagramCatalog(@Argument workspaceId: Long, @Argument name: String): DiagramCatalogView {
        access.requireVisible(workspaceId)
        val cleaned = name.catalogName()
        if (catalogs.findByWorkspaceIdAndName(workspaceId, cleaned) != null)
            throw DiagramCatalogNameTakenException(cleaned)
        val saved = catalogs.save(DiagramCatalog(workspaceId = workspaceId, name = cleaned, createdBy = who()))
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram catalog $cleaned added")
        return saved.view()
    }

    @MutationMapping
    @Transactional
    fun renameDiagramCatalog(@Argument id: Long, @Argument name: String): DiagramCatalogView {
        val catalog = catalog(id)
        val old = catalog.name
        val cleaned = name.catalogName()
        // Renaming to the same cleaned name is a no-op, with no audit line and no name-taken error
        // against itself.
        if (cleaned == old) return catalog.view()
        catalogs.findByWorkspaceIdAndName(catalog.workspaceId, cleaned)?.let {
            throw DiagramCatalogNameTakenException(cleaned)
        }
        catalog.name = cleaned
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram catalog $old renamed to $cleaned")
        return catalogs.save(catalog).view()
    }

    @MutationMapping
    @Transactional
    fun deleteDiagramCatalog(@Argument id: Long): Boolean {
        val catalog = catalog(id)
        val inside = diagrams.countByCatalogId(id)
        // A catalog holding diagrams is refused, and the error names it with the count. The
        // diagrams are never moved or deleted along with it.
        if (inside > 0) throw DiagramCatalogNotEmptyException(catalog.name, inside)
        catalogs.delete(catalog)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram catalog ${catalog.name} removed")
        return true
    }

    // ---- the diagrams themselves ----------------------------------------------

    /**
     * Lightweight listing: the drawing is not loaded per diagram, node and
     * edge counts come from their tables.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun diagrams(@Argument workspaceId: Long, @Argument catalogId: Long?): List<DiagramView> {
        access.requireVisible(workspaceId)
        // Catalog names are fetched once for the whole listing, not once per diagram.
        val catalogNames = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).associate { it.id to it.name }
        return diagrams.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId)
            .filter { catalogId == null || it.catalogId == catalogId }
            .map { view(it, catalogName = catalogNames[it.catalogId], withDocument = false) }
    }

    @QueryMapping
    @Transactional(readOnly = true)
    fun diagram(@Argument id: Long): DiagramView? =
        diagrams.findByIdOrNull(id)?.let {
            access.requireVisible(it.workspaceId)
            view(it)
        }

    /**
     * Every labelled shape of every diagram in the workspace, each entry
     * carrying the diagram's id and name and the shape's key and label.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun diagramNodeIndex(@Argument workspaceId: Long): List<DiagramIndexEntry> {
        access.requireVisible(workspaceId)
        return diagrams.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(workspaceId)
            .flatMap { d ->
                val id = d.id!!
                nodes.findByDiagramIdOrderByPositionAsc(id)
                    /* Shapes without a label are left out of the index. */
                    .filter { it.label.isNotBlank() }
                    .map { DiagramIndexEntry(id, d.name, it.key, it.label) }
            }
    }

    /**
     * Full-text search over the workspace's diagrams, optionally within one
     * diagram; the number of hits is a tunable.
     */
    @QueryMapping
    @Transactional(readOnly = true)
    fun searchDiagrams(@Argument workspaceId: Long, @Argument query: String, @Argument diagramId: Long?): List<DiagramHit> {
        access.requireVisible(workspaceId)
        /* A diagram scope outside the workspace is reported as not found. */
        if (diagramId != null && find(diagramId).workspaceId != workspaceId) throw DiagramNotFoundException(diagramId)
        return search.search(workspaceId, query, diagramId, tuning.get(Tunable.DIAGRAM_SEARCH_HITS))
    }

    @MutationMapping
    @Transactional
    fun createDiagram(
        @Argument workspaceId: Long,
        @Argument name: String,
        @Argument catalogId: Long?,
        @Argument document: String?,
        @Argument description: String?,
    ): DiagramView =
        create(workspaceId, name, catalogId, this.document.read(document), description, DiagramDoor.EDITOR)

    /**
     * Creates a diagram in the given catalog (or the default one, see
     * [catalogFor]), checking the drawing against the limits. Every creation
     * except a restore gets an audit line.
     */
    @Transactional
    fun create(
        workspaceId: Long,
        name: String,
        catalogId: Long?,
        drawing: DiagramDrawing,
        description: String? = null,
        door: DiagramDoor = DiagramDoor.TOOL,
    ): DiagramView {
        access.requireVisible(workspaceId)
        val catalog = catalogFor(workspaceId, catalogId)
        val held = drawing.held()
        val who = who()
        val diagram = diagrams.save(
            Diagram(
                workspaceId = workspaceId,
                catalogId = catalog.id!!,
                name = name.diagramName(),
                description = description.cleanDescription(),
                layers = document.writeLayers(held.layers),
                createdBy = who,
                updatedBy = who,
                updatedVia = door.name,
            ),
        )
        writeRows(diagram.id!!, held)
        // A restore adds no audit line, so bringing a diagram back from the recycle bin is not
        // logged as a new addition.
        if (door != DiagramDoor.RESTORE)
            audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram ${diagram.name} added")
        return view(diagram)
    }

    /**
     * Creates a new diagram from a removal snapshot: name, description and
     * drawing come from the snapshot. The catalog is kept only if it still
     * exists in the same workspace; otherwise [catalogFor] picks the default.
     */
    @Transactional
    fun recreate(workspaceId: Long, catalogId: Long?, snapshot: String): DiagramView {
        val frozen = ComponentSnapshot.diagramIn(snapshot, mapper)
        val name = ComponentSnapshot.nameIn(snapshot, mapper)
        // A catalog that was deleted, or that now sits in another workspace, becomes null here,
        // and the restored diagram goes to the default catalog.
        val catalog = catalogId?.let { catalogs.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }?.id
        return create(workspaceId, name, catalog, document.read(frozen.document), frozen.description, DiagramDoor.RESTORE)
    }

    @MutationMapping
    @Transactional
    fun renameDiagram(@Argument id: Long, @Argument name: String): DiagramView {
        val diagram = find(id)
        val old = diagram.name
        val cleaned = name.diagramName()
        if (cleaned == old) return view(diagram)
        diagram.name = cleaned
        diagram.touch()
        audit.record(diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram $old renamed to $cleaned")
        return view(diagrams.save(diagram))
    }

    /** Sets the description; a blank one clears it. */
    @MutationMapping
    @Transactional
    fun describeDiagram(@Argument id: Long, @Argument description: String?): DiagramView {
        val diagram = find(id)
        val stated = description.cleanDescription()
        if (stated == diagram.description) return view(diagram)
        diagram.description = stated
        diagram.touch()
        audit.record(diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram ${diagram.name} description changed")
        return view(diagrams.save(diagram))
    }

    @MutationMapping
    @Transactional
    fun moveDiagram(@Argument id: Long, @Argument catalogId: Long): DiagramView {
        val diagram = find(id)
        val target = catalog(catalogId)
        /* A catalog of another workspace is reported as not found. */
        if (target.workspaceId != diagram.workspaceId) throw DiagramCatalogNotFoundException(catalogId)
        // The workspace check runs before this, so moving to the current catalog still refuses a
        // foreign id.
        if (diagram.catalogId == catalogId) return view(diagram)
        diagram.catalogId = catalogId
        diagram.touch()
        audit.record(diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram ${diagram.name} moved to ${target.name}")
        return view(diagrams.save(diagram))
    }

    /** Whether agents may change the diagram or only read it ([DiagramAgentAccess]). */
    @MutationMapping
    @Transactional
    fun setDiagramAgentAccess(@Argument id: Long, @Argument access: DiagramAgentAccess): DiagramView {
        val diagram = find(id)
        if (diagram.agentAccess == access) return view(diagram)
        diagram.agentAccess = access
        diagram.touch()
        audit.record(
            diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE,
            if (access == DiagramAgentAccess.READ) "Diagram ${diagram.name} made read only for agents"
            else "Diagram ${diagram.name} opened to changes by agents",
        )
        return view(diagrams.save(diagram))
    }

    /**
     * The editor's own save. When the editor sends the [revision] it read, a
     * save on a diagram that has changed since is refused.
     */
    @MutationMapping
    @Transactional
    fun saveDiagram(@Argument id: Long, @Argument document: String, @Argument revision: Int?, @Argument viewer: String?): DiagramView {
        /* The repository holds the revision in one statement; no row held means it moved on. */
        if (revision != null && diagrams.holdRevision(id, revision) == 0) throw DiagramChangedException(find(id).name)
        val diagram = find(id)
        // This second check compares against the freshly loaded row. It catches a mismatch the
        // held statement did not report, such as a revision bumped inside this transaction.
        if (revision != null && revision != diagram.revision) throw DiagramChangedException(diagram.name)
        return write(diagram, this.document.read(document), DiagramDoor.EDITOR, viewer = viewer?.takeIf { it.isNotBlank() })
    }

    /**
     * Saves a drawing from the tools or, when a chat [turn] is given, from
     * the assistant's chat.
     */
    @Transactional
    fun saveDrawing(id: Long, drawing: DiagramDrawing, turn: String? = null): DiagramView =
        write(find(id), document.checked(drawing), if (turn == null) DiagramDoor.TOOL else DiagramDoor.CHAT, turn)

    /**
     * Puts a diagram back to the state in a snapshot. The description is
     * restored only when the snapshot kept one.
     */
    @Transactional
    fun restore(id: Long, snapshot: String): DiagramView {
        val diagram = find(id)
        /* An agent acting without a signed-in user needs change access. */
        if (signedIn() == null && ActingIn.workspace() != null) requireAgentMayChange(diagram)
        val frozen = ComponentSnapshot.diagramIn(snapshot, mapper)
        // A restore neither audits nor runs under a viewer, so it counts as the first save of a
        // visit and records a revision of the state it replaces.
        return write(diagram, document.read(frozen.document), DiagramDoor.RESTORE, audited = false) {
            if (frozen.descriptionKept) it.description = frozen.description
        }
    }

    /**
     * The snapshot of the diagram's current stored state: name, description,
     * the drawing as written by [DiagramDocument] and the item counts.
     */
    fun snapshot(held: Diagram): String {
        val id = held.id!!
        val drawn = drawing(id)
        return ComponentSnapshot.ofDiagram(
            held.name, held.description, document.write(drawn),
            nodes = drawn.nodes.size, edges = drawn.edges.size, mapper = mapper,
        )
    }

    /** Moves the diagram to the recycle bin, deletes it and forgets its revisions. */
    @MutationMapping
    @Transactional
    fun deleteDiagram(@Argument id: Long): Boolean {
        val diagram = find(id)
        // The snapshot is taken while the rows still exist, before the delete removes the diagram.
        recycleBin.bin(diagram, snapshot(diagram))
        diagrams.delete(diagram)
        // revisions is optional, so without a recorder there is nothing to forget.
        revisions?.forget(ComponentRevisionKind.DIAGRAM, diagram.id!!)
        audit.record(diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE, "Diagram ${diagram.name} removed")
        return true
    }

    /**
     * Asks the assistant about a diagram. The answer says whether the
     * diagram's revision changed meanwhile and carries its current view.
     */
    @MutationMapping
    fun askDiagram(@Argument id: Long, @Argument modelId: Long, @Argument messages: List<DiagramChatTurnInput>): DiagramAnswerView {
        val held = find(id)
        val who = who()
        /* Attachments are resolved into the chat turns first. */
        val turns = files.turns(held.workspaceId, who, messages.map { EditorChatTurn(it.role, it.content, it.attachmentIds ?: emptyList()) })
        // A conversation with no user turn is refused before the model is called.
        if (turns.none { it.role == "user" }) throw DiagramAnswerFailedException("there is nothing to answer")
        val answer = chat.answer(view(held), modelId, turns, who())
        // The diagram is read again after the answer, because the chat may have saved it through
        // saveDrawing and bumped the revision.
        val after = find(id)
        return DiagramAnswerView(answer, changed = after.revision != held.revision, diagram = view(after))
    }

    // ---- plumbing --------------------------------------------------------------

    /** A diagram the caller can see, or [DiagramNotFoundException]. */
    fun find(id: Long): Diagram =
        diagrams.findByIdOrNull(id)?.also { access.requireVisible(it.workspaceId) }
            ?: throw DiagramNotFoundException(id)

    /** Refuses agent changes to a diagram not opened to them. */
    fun requireAgentMayChange(held: Diagram) {
        if (held.agentAccess != DiagramAgentAccess.CHANGE) throw DiagramReadOnlyException(held.name)
    }

    /**
     * Reads the stored drawing back from its rows; unknown node and edge
     * kinds fall back to a box and an arrow.
     */
    fun drawing(diagramId: Long): DiagramDrawing {
        val shapes = nodes.findByDiagramIdOrderByPositionAsc(diagramId).map {
            DiagramShape(
                id = it.key,
                kind = DiagramNodeKind.byKey(it.kind) ?: DiagramNodeKind.BOX,
                label = it.label, x = it.x, y = it.y, w = it.w, h = it.h,
                color = it.color, notes = it.notes, parent = it.parentKey,
                layer = it.layerKey, link = it.link,
                border = it.borderColor, borderWidth = it.borderWidth,
                image = it.image, rotation = it.rotation,
                align = DiagramTextAlign.byKey(it.textAlign),
                valign = DiagramTextValign.byKey(it.textValign),
                textSize = it.textSize,
                textFit = it.textFit,
                source = it.source,
            )
        }
        val links = edges.findByDiagramIdOrderByPositionAsc(diagramId).map {
            /* Missing styles default to those of the edge's kind. */
            val kind = DiagramEdgeKind.byKey(it.kind) ?: DiagramEdgeKind.ARROW
            DiagramLink(
                id = it.key, from = it.sourceKey, to = it.targetKey, label = it.label,
                line = DiagramLineStyle.byKey(it.lineStyle) ?: kind.line,
                start = DiagramEndStyle.byKey(it.startEnd) ?: kind.start,
                end = DiagramEndStyle.byKey(it.endEnd) ?: kind.end,
                routing = DiagramRouting.byKey(it.routing) ?: DiagramRouting.STRAIGHT,
                layer = it.layerKey, points = DiagramLink.readPoints(it.points), labelAt = it.labelAt,
                color = it.color, width = it.width,
                fromSide = DiagramSide.byKey(it.fromSide), toSide = DiagramSide.byKey(it.toSide),
                fromAt = it.fromAt, toAt = it.toAt,
            )
        }
        /* The layer list lives on the diagram's own row. */
        val layers = document.readLayers(diagrams.findByIdOrNull(diagramId)?.layers)
        return DiagramDrawing(shapes, links, layers)
    }

    /** The name of a catalog, or null when there is none with this id. */
    fun catalogNameOf(id: Long): String? = catalogs.findByIdOrNull(id)?.name

    /**
     * The one view mapping. Without the document, node and edge counts come
     * from their tables and the drawing is left empty.
     */
    fun view(diagram: Diagram, catalogName: String? = null, withDocument: Boolean = true): DiagramView {
        val id = diagram.id!!
        val held = if (withDocument) drawing(id) else null
        return DiagramView(
            id = id,
            workspaceId = diagram.workspaceId,
            catalogId = diagram.catalogId,
            catalogName = catalogName ?: catalogNameOf(diagram.catalogId) ?: "",
            name = diagram.name,
            description = diagram.description,
            descriptionCharactersMost = tuning.get(Tunable.DIAGRAM_DESCRIPTION_CHARACTERS),
            agentAccess = diagram.agentAccess,
            document = held?.let { document.write(it) } ?: "",
            nodeCount = held?.nodes?.size ?: nodes.countByDiagramId(id).toInt(),
            edgeCount = held?.edges?.size ?: edges.countByDiagramId(id).toInt(),
            revision = diagram.revision,
            noteCharactersMost = tuning.get(Tunable.DIAGRAM_NOTE_CHARACTERS),
            labelCharactersMost = tuning.get(Tunable.DIAGRAM_LABEL_CHARACTERS),
            createdBy = diagram.createdBy,
            createdAt = diagram.createdAt.toString(),
            updatedBy = diagram.updatedBy,
            updatedAt = diagram.updatedAt.toString(),
        )
    }

    /**
     * Read the steps in order: the catalog named by id, checked against the workspace; else
     * "General"; else the first by name; else a new "General" is saved.
     */
    fun catalogFor(workspaceId: Long, catalogId: Long?): DiagramCatalog =
        /* A named catalog must belong to the same workspace. */
        if (catalogId != null) catalog(catalogId).also {
            if (it.workspaceId != workspaceId) throw DiagramCatalogNotFoundException(catalogId)
        }
        /* Otherwise the "General" catalog, else the first one, else a new "General". */
        else catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).let { all ->
            all.firstOrNull { it.name == "General" }
                ?: all.firstOrNull()
                ?: catalogs.save(DiagramCatalog(workspaceId = workspaceId, name = "General", createdBy = who()))
        }

    /** A catalog by case-insensitive name or by its id as text; null when neither matches. */
    fun catalogNamed(workspaceId: Long, named: String): DiagramCatalog? =
        catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).firstOrNull { it.name.equals(named, ignoreCase = true) || it.id?.toString() == named }

    private fun catalog(id: Long): DiagramCatalog =
        catalogs.findByIdOrNull(id)?.also { access.requireVisible(it.workspaceId) }
            ?: throw DiagramCatalogNotFoundException(id)

    private fun DiagramCatalog.view(): DiagramCatalogView =
        DiagramCatalogView(
            id = id!!,
            workspaceId = workspaceId,
            name = name,
            diagramCount = diagrams.countByCatalogId(id!!).toInt(),
        )

    /**
     * The one writer of a diagram's drawing: records a revision when due,
     * rewrites the rows, bumps the revision, audits the first save of a
     * visit and tells listeners about the save.
     */
    private fun write(
        diagram: Diagram,
        drawing: DiagramDrawing,
        door: DiagramDoor,
        aiTurn: String? = null,
        viewer: String? = null,
        audited: Boolean = true,
        framed: (Diagram) -> Unit = {},
    ): DiagramView {
        val held = drawing.held()
        val id = diagram.id!!
        /* Without a viewer or live rooms every save counts as the first of a visit. */
        val first = viewer == null || rooms?.firstSave(LiveRooms.Key(LiveKind.DIAGRAM, id), viewer) != false
        /* During a long visit a new revision is also due once the tuned minutes have passed. */
        val now = System.currentTimeMillis()
        // Only editor visits with a viewer can lapse. With a 30-minute tuning, a save at minute 31
        // after the last revision records a new one even mid-visit. A diagram never versioned
        // reads as 0, so it counts as lapsed at once.
        val lapsed = viewer != null &&
            now - (versionedAt[id] ?: 0L) >= tuning.get(Tunable.DIAGRAM_VERSION_MINUTES) * 60_000L
        /* A repeated save of the same chat turn records no further revision. */
        if ((first || lapsed) && (aiTurn == null || diagram.updatedTurn != aiTurn)) {
            // The snapshot is taken before the rows are rewritten, so the revision holds the state
            // this save replaces, not the new one.
            revisions?.saved(diagram) { snapshot(diagram) }
            versionedAt[id] = now
        }
        // Changes made by the caller go on the diagram before it is saved, so they share the
        // bumped revision and the same save.
        framed(diagram)
        writeRows(id, held)
        diagram.layers = document.writeLayers(held.layers)
        // Every write bumps the revision by one. saveDiagram compares against this number, and
        // askDiagram uses it to tell whether the chat changed the diagram.
        diagram.revision += 1
        diagram.updatedVia = door.name
        diagram.updatedTurn = aiTurn
        diagram.touch()
        val saved = diagrams.save(diagram)
        // Only the first save of a visit is audited, so a long editing session leaves one line and
        // not one per save. Restores pass audited = false and leave none.
        if (audited && first) audit.record(
            diagram.workspaceId, WorkspaceAuditCategory.WORKSPACE,
            "Diagram ${diagram.name} saved with ${held.nodes.size} nodes and ${held.edges.size} connections",
        )
        // The event carries the new revision and the viewer, so listeners can pass the save on and
        // leave out the viewer who made it.
        published?.publishEvent(ItemSaved(LiveKind.DIAGRAM, id, saved.revision.toLong(), viewer, who()))
        return view(saved)
    }

    /**
     * Replaces the diagram's node and edge rows with the drawing, each row
     * keeping its position in its list.
     */
    private fun writeRows(diagramId: Long, drawing: DiagramDrawing) {
        // The old rows are deleted before the new ones are saved. A drawing that reuses a key then
        // cannot clash with the row it replaces, and an empty drawing leaves no rows.
        nodes.deleteByDiagram(diagramId)
        edges.deleteByDiagram(diagramId)
        // The list index is stored as the position, so reading back in position order gives the
        // same order the drawing was saved in.
        nodes.saveAll(drawing.nodes.mapIndexed { slot, node ->
            DiagramNode(
                diagramId = diagramId, key = node.id, position = slot, kind = node.kind.key,
                label = node.label, x = node.x, y = node.y, w = node.w, h = node.h,
                color = node.color, notes = node.notes,
                parentKey = node.parent, layerKey = node.layer, link = node.link,
                image = node.image,
                borderColor = node.border, borderWidth = node.borderWidth,
                rotation = node.rotation,
                textAlign = node.align?.key, textValign = node.valign?.key,
                textSize = node.textSize,
                textFit = node.textFit,
                source = node.source,
            )
        })
        edges.saveAll(drawing.edges.mapIndexed { slot, edge ->
            DiagramEdge(
                diagramId = diagramId, key = edge.id, position = slot,
                sourceKey = edge.from, targetKey = edge.to, label = edge.label,
                kind = edge.kind.key, lineStyle = edge.line.key,
                startEnd = edge.start.key, endEnd = edge.end.key,
                routing = edge.routing.key, layerKey = edge.layer,
                points = DiagramLink.writePoints(edge.points),
                labelAt = edge.labelAt,
                color = edge.color, width = edge.width,
                fromSide = edge.fromSide?.key, toSide = edge.toSide?.key,
                fromAt = edge.fromAt, toAt = edge.toAt,
            )
        })
    }

    /**
     * Checks a drawing against the limits: too many items or too long notes
     * are refused, labels over the cap are cut to it. Returns the drawing
     * itself when nothing needs cutting.
     */
    private fun DiagramDrawing.held(): DiagramDrawing {
        val most = tuning.get(Tunable.DIAGRAM_ITEMS_MOST)
        // Nodes and edges are counted together against one limit; a drawing over it is refused as
        // a whole, not trimmed.
        if (size > most) throw DiagramTooLargeException(size, most)
        val notesCap = tuning.get(Tunable.DIAGRAM_NOTE_CHARACTERS)
        nodes.forEach {
            val length = it.notes?.length ?: 0
            // Notes over the cap are refused, unlike labels. The error names the shape by its
            // label, or by its id when the label is blank.
            if (length > notesCap) throw DiagramNotesTooLongException(it.label.ifBlank { it.id }, length, notesCap)
        }
        val labelCap = tuning.get(Tunable.DIAGRAM_LABEL_CHARACTERS)
        // When no label exceeds the cap, the same drawing is returned unchanged without making a
        // copy.
        if (nodes.none { it.label.length > labelCap } && edges.none { (it.label?.length ?: 0) > labelCap }) return this
        return copy(
            nodes = nodes.map { if (it.label.length > labelCap) it.copy(label = it.label.take(labelCap)) else it },
            edges = edges.map { edge ->
                edge.label?.takeIf { it.length > labelCap }?.let { edge.copy(label = it.take(labelCap)) } ?: edge
            },
        )
    }

    private fun Diagram.touch() { updatedBy = who(); updatedAt = OffsetDateTime.now() }

    /**
     * Diagram names are trimmed and must be 1 to 200 characters; unlike labels, an overlong name
     * is refused, not shortened.
     */
    private fun String.diagramName(): String = trim().takeIf { it.isNotEmpty() && it.length <= 200 }
        ?: throw DiagramNameInvalidException()

    /** Blank clears the description; a longer one than the tuned cap is refused. */
    private fun String?.cleanDescription(): String? {
        val stated = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val cap = tuning.get(Tunable.DIAGRAM_DESCRIPTION_CHARACTERS)
        if (stated.length > cap) throw DiagramDescriptionTooLongException(stated.length, cap)
        return stated
    }

    /**
     * Catalog names are trimmed and must be 1 to 120 characters; a blank name or a longer one is
     * refused rather than cut.
     */
    private fun String.catalogName(): String = trim().takeIf { it.isNotEmpty() && it.length <= 120 }
        ?: throw DiagramCatalogNameInvalidException()

    /** The signed-in user's name, else the acting agent's actor, else "orknux". */
    private fun who(): String = signedIn()?.name ?: ActingIn.actor() ?: "orknux"

    private fun signedIn(): Authentication? =
        SecurityContextHolder.getContext().authentication
            ?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }
}

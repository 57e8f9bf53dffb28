/*
 * Offers the workspace's documents to a model as named tools that read, search, export and edit
 * them. specs builds the tool descriptions a scope may see, handles says whether a name is one of
 * them, and run parses the JSON arguments and sends each call to one private handler. Readers
 * render the stored tree as Markdown plus a numbered outline of its top-level blocks. Writers turn
 * Markdown into blocks, splice them into the current block list at those same numbers, save the
 * whole content, and read the document back for the answer. Replies and refusals alike are JSON
 * strings written by the one ObjectMapper.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.design.DesignDocument
import io.telrarel.orknux.server.design.DesignDocumentRepository
import io.telrarel.orknux.server.design.DesignImageAPI
import io.telrarel.orknux.server.design.DocumentAPI
import io.telrarel.orknux.server.design.DocumentCatalogRepository
import io.telrarel.orknux.server.design.DocumentContentInvalidException
import io.telrarel.orknux.server.design.DocumentDoor
import io.telrarel.orknux.server.design.DocumentExports
import io.telrarel.orknux.server.design.DocumentMarkCarry
import io.telrarel.orknux.server.design.DocumentMarkdown
import io.telrarel.orknux.server.design.DocumentPageSize
import io.telrarel.orknux.server.design.ImportDesignImageInput
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.plugin.SvgRenderer
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.workflow.script.StoredKind
import java.util.Base64
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The document tools: the workspace's documents, read and written as
 * Markdown, each answered with a link to where it opens.
 *
 * The edits are block-grained: read the document to learn the block
 * numbers, then insert before one or replace a range by number. A
 * whole-document replacement is offered too.
 */
@Service
class DocumentTools(
    private val documents: DesignDocumentRepository,
    private val catalogs: DocumentCatalogRepository,
    @param:Lazy private val api: DocumentAPI,
    @param:Lazy private val images: DesignImageAPI,
    @param:Lazy private val artifacts: WorkspaceArtifactAPI,
    @param:Lazy private val exports: DocumentExports,
    private val web: WebProperties,
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
    private val scratch: LlmSessionStore,
    private val svgs: SvgRenderer,
    private val tuning: Tuning = Tuning.DEFAULTS,
) {
    /**
     * One converter serves every call, both ways: tree to Markdown for reading, and Markdown to
     * blocks for writing; the outline later takes off the span and mark tags found in its
     * Markdown.
     */
    private val markdown = DocumentMarkdown(mapper, tags = true)

    /**
     * The read tools are offered to every scope and the write tools only when scope.mayWrite
     * holds; run checks mayWrite again, so a write tool called from a read-only scope is still
     * refused.
     */
    fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
        add(
            ToolSpec(
                name = LIST,
                description = "The documents in this workspace - written pages, " +
                    "filed in catalogs - the one worked on last first: id, " +
                    "name, catalog, how many words, and where each opens. " +
                    "Narrow it to one catalog by name.",
                parameters = listOf(
                    ToolParameterSpec(CATALOG, "Only this catalog's documents, by name.", required = false),
                ),
                summary = "Lists the workspace's documents",
            ),
        )
        // Only the exact text json for the as argument, after trimming, adds the raw tree to the
        // reply; any other value, including JSON in capitals, gives Markdown alone.
        val reading = listOf(
            ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
            ToolParameterSpec(AS, "markdown, the default, or json.", required = false),
        )
        // The descriptions splice in the tool-name constants, so the names a model reads always
        // match the names run dispatches on.
        add(
            ToolSpec(
                name = READ,
                description = "One document: its outline - every top-level block numbered " +
                    "from 0 with its first words, which is how " + INSERT + " and " +
                    WRITE + " name a place - and the whole of it as Markdown. " +
                    MARKDOWN_SAID + " Give as json to have the editor's own ProseMirror JSON as well.",
                parameters = reading,
                summary = "Reads one document as Markdown",
            ),
        )
        // Search spans the whole workspace and takes no document; the matching itself is done by
        // DocumentAPI.search.
        add(
            ToolSpec(
                name = SEARCH,
                description = "Finds documents holding some words, in their name " +
                    "or their text, with the words around where each was found; " +
                    "names that match first.",
                parameters = listOf(ToolParameterSpec(TEXT, "What to look for.", required = true)),
                summary = "Searches the workspace's documents",
            ),
        )
        // matchCase and wholeWord both default to false when left out.
        val finding = listOf(
            ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
            ToolParameterSpec(TEXT, "What to look for.", required = true),
            ToolParameterSpec(
                MATCH_CASE,
                "true to tell capitals from small letters; false by default.",
                required = false,
            ),
            ToolParameterSpec(
                WHOLE_WORD,
                "true to find it only as a whole word; false by default.",
                required = false,
            ),
        )
        // Find shares the block numbering of read, so each match's block can be passed straight to
        // write or insert as from, to or at.
        add(
            ToolSpec(
                name = FIND,
                description = "Finds words in one document: each place they are, " +
                    "with the top-level block it is in - as " + READ +
                    " numbers them, for " + WRITE + " and " + INSERT +
                    " - the page, counted by the document's page breaks, " +
                    "and the words around it.",
                parameters = finding,
                summary = "Finds words in one document",
            ),
        )
        // Format is required here; export still accepts upper case, a leading dot and the word
        // markdown, and turns them into the short form.
        val understanding = listOf(
            ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
            ToolParameterSpec(FORMAT, "pdf, md, odt or ods.", required = true),
        )
        // The contentKey is added only when the scope has a conversation session and the session
        // store takes the file.
        add(
            ToolSpec(
                name = EXPORT,
                description = "Writes a document out as a file: pdf (its pages, pictures and " +
                    "page breaks laid out), md (Markdown; a zip with its pictures beside it " +
                    "where it has any), odt (an OpenDocument text a word processor opens) or " +
                    "ods (an OpenDocument spreadsheet holding each table as a sheet). Answers " +
                    "a link to download it, and in a conversation a contentKey holding the " +
                    "file, for whatever sends or saves one.",
                parameters = understanding,
                summary = "Exports a document as PDF, Markdown, ODT or ODS",
            ),
        )
        // Everything below this point is a write tool, left out of the list for a scope that may
        // not write.
        if (scope.mayWrite) {
            // The name argument is the only required one; with no markdown the new document starts
            // with empty content.
            val make = listOf(
                ToolParameterSpec("name", "What it is called.", required = true),
                ToolParameterSpec(MARKDOWN, "Its content, as Markdown.", required = false),
                ToolParameterSpec(
                    CATALOG,
                    "The catalog to file it in, by name; made if there is " +
                        "none of that name. The workspace's first when left out.",
                    required = false,
                ),
                ToolParameterSpec(
                    PAGE_SIZE,
                    "A3, A4, A5, LETTER or LEGAL; the workspace's own page " +
                        "for new documents when left out.",
                    required = false,
                ),
            )
            // CREATE's description joins both shared texts, the Markdown rules and the shape of
            // the answer.
            add(
                ToolSpec(
                    name = CREATE,
                    description = "Writes a new document in this workspace - a " +
                        "report, a brief, notes, a letter - which a person can " +
                        "open and go on writing in the document editor, in pages. " +
                        "Give it its words as Markdown to write it at once. " +
                        MARKDOWN_SAID + " " + ANSWERED,
                    parameters = make,
                    summary = "Writes a new document",
                ),
            )
            // Leaving out from means the whole document is replaced; giving from alone replaces
            // just that one block.
            val rewrite = listOf(
                ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
                ToolParameterSpec(MARKDOWN, "What goes there, as Markdown.", required = true),
                ToolParameterSpec(
                    FROM,
                    "The first block replaced, from 0; with to, only " +
                        "those blocks are.",
                    required = false,
                ),
                ToolParameterSpec(TO, "The last block replaced; from when left out.", required = false),
            )
            // The description asks for a read first because from and to are block numbers that
            // only the outline reveals.
            add(
                ToolSpec(
                    name = WRITE,
                    description = "Replaces a document's content with Markdown: " +
                        "the whole of it, or only the top-level blocks from " +
                        "from to to as " + READ + " numbers them. Read it first. " +
                        MARKDOWN_SAID + " " + ANSWERED,
                    parameters = rewrite,
                    summary = "Rewrites a document, or part of it",
                ),
            )
            // Leaving out at, or giving the string end, puts the new blocks after the last one.
            val inserting = listOf(
                ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
                ToolParameterSpec(MARKDOWN, "What to put in, as Markdown.", required = true),
                ToolParameterSpec(
                    AT,
                    "The block it goes before, from 0; the end when left out.",
                    required = false,
                ),
            )
            // Insert never removes blocks; the new ones are spliced between the existing ones.
            add(
                ToolSpec(
                    name = INSERT,
                    description = "Puts Markdown into a document before the " +
                        "top-level block numbered at, as " + READ + " numbers " +
                        "them, or at its end. Everything already there stays. " +
                        MARKDOWN_SAID + " " + ANSWERED,
                    parameters = inserting,
                    summary = "Inserts into a document",
                ),
            )
            // The level is clamped to 1 to 6, so an out-of-range level is pulled to the nearest
            // bound rather than refused.
            val adding = listOf(
                ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
                ToolParameterSpec(HEADING, "The section's heading.", required = true),
                ToolParameterSpec(MARKDOWN, "What the section says, as Markdown.", required = false),
                ToolParameterSpec(LEVEL, "The heading's level, 1 to 6; 2 when left out.", required = false),
            )
            // The section always lands after the last block that is not an empty paragraph.
            add(
                ToolSpec(
                    name = APPEND,
                    description = "Adds a section at the end of a document: a " +
                        "heading, and the Markdown under it. " + ANSWERED,
                    parameters = adding,
                    summary = "Adds a section to a document",
                ),
            )
            // When both key and artifact are given, the artifact is used and the key is ignored.
            val picture = listOf(
                ToolParameterSpec(DOCUMENT, "The document's name, or its id.", required = true),
                ToolParameterSpec(
                    KEY,
                    "The key a picture is held under in this conversation.",
                    required = false,
                ),
                ToolParameterSpec(
                    ARTIFACT,
                    "Or the artifact id of a picture on the Artifacts " +
                        "page, such as DESIGN-12.",
                    required = false,
                ),
                ToolParameterSpec(CAPTION, "What is written under it.", required = false),
                ToolParameterSpec(
                    ALT,
                    "What it shows, for a reader that cannot see it.",
                    required = false,
                ),
                ToolParameterSpec(
                    WIDTH,
                    "How wide it is drawn, in percent of the page's text, 5 to 100.",
                    required = false,
                ),
                ToolParameterSpec(AT, "The block it goes before, from 0; the end when left out.", required = false),
            )
            // A picture passed by key is imported as a Design image first, and the block then
            // points at that new artifact id.
            add(
                ToolSpec(
                    name = ADD_IMAGE,
                    description = "Puts a picture in a document, as a block of its own with an " +
                        "optional caption: a picture this conversation holds under a key - one " +
                        "a tool drew, or a file - or one already on the Artifacts page, by its " +
                        "artifact id. A picture handed over by key is kept as a Design picture " +
                        "first. " + ANSWERED,
                    parameters = picture,
                    summary = "Puts a picture in a document",
                ),
            )
        }
    }

    /**
     * NAMES must list every name run answers, or a caller checking handles first would never route
     * that tool here.
     */
    fun handles(name: String) = name in NAMES

    /**
     * Blank arguments are read as an empty object, so a tool with no required parameters can be
     * called with nothing. A refusal is returned as a JSON error object and not thrown. Only
     * DocumentContentInvalidException is turned into a refusal; any other exception leaves run.
     */
    fun run(scope: OrknuxScope, name: String, arguments: String): String {
        // Text that is not JSON is refused at once, before any tool name is looked at.
        val asked = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrElse {
            return refuse("The arguments are not JSON")
        }
        return try {
            // The read tools are matched first and need no write permission.
            when (name) {
                SEARCH -> search(scope, asked)
                LIST -> list(scope, asked)
                FIND -> withDocument(scope, asked) { find(it, asked) }
                EXPORT -> withDocument(scope, asked) { export(scope, it, asked) }
                // The argument must be exactly json to have the raw tree included.
                READ -> withDocument(scope, asked) { read(it, text(asked.path(AS)) == "json") }

                else -> when {
                    // The write permission is checked before the name, so from a read-only scope
                    // even an unknown name gets this refusal and not the no-such-tool one.
                    !scope.mayWrite -> refuse(
                        "This conversation may read what is here, but not change it",
                    )

                    else -> when (name) {
                        APPEND -> withDocument(scope, asked) { append(scope, it, asked) }
                        CREATE -> create(scope, asked)
                        ADD_IMAGE -> withDocument(scope, asked) { addImage(scope, it, asked) }
                        INSERT -> withDocument(scope, asked) { insert(scope, it, asked) }
                        WRITE -> withDocument(scope, asked) { write(scope, it, asked) }
                        else -> refuse("There is no tool called $name")
                    }
                }
            }
        } catch (refused: DocumentContentInvalidException) {
            // An exception with no message still gives a readable refusal.
            refuse(refused.message ?: "That cannot be written")
        }
    }

    // ---- Reading

    private fun list(scope: OrknuxScope, asked: JsonNode): String {
        // The catalog is matched by name without regard to case; a name with no catalog returns a
        // refusal from list itself through the non-local return inside let.
        val catalog = text(asked.path(CATALOG))?.let { named ->
            catalogs.findByWorkspaceIdOrderByNameAsc(scope.workspaceId)
                .firstOrNull { it.name.equals(named, ignoreCase = true) }
                ?: return refuse("There is no document catalog called $named here")
        }
        // Documents come newest first by update time, with ties broken by the higher id; when no
        // catalog is named, the filter keeps all of them.
        val documents = documents
            .findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
            .filter { catalog == null || it.catalogId == catalog.id }
        return mapper.writeValueAsString(
            mapOf(
                "documents" to documents.map { document ->
                    val metadata = api.view(document)
                    // The id, name, catalog, word count and update time come from the view, and
                    // only the url is built from the stored document.
                    mapOf(
                        "id" to metadata.id,
                        "name" to metadata.name,
                        "catalog" to metadata.catalogName,
                        "words" to metadata.words,
                        "updatedAt" to metadata.updatedAt,
                        "url" to link(document),
                    )
                },
            ),
        )
    }

    /**
     * Reads one document: its metadata, a numbered outline of its blocks, and its Markdown, cut to
     * the tunable limit.
     */
    private fun read(document: DesignDocument, json: Boolean): String {
        // The tree is read once and serves the Markdown, the outline and the optional raw content
        // alike.
        val tree = api.tree(document)
        val written = markdown.write(tree)
        // The installation's limit, in characters, on how much Markdown one reply may carry.
        val most = tuning.get(Tunable.DOCUMENT_MARKDOWN_INLINE_CHARACTERS)
        // A long document is cut short: the reply carries the whole
        // outline - where every block is - and as much Markdown as fits,
        // with a note saying so.
        val answer = buildMap {
            put("id", document.id)
            put("name", document.name)
            // The catalog name is not on the stored document, so one view call is made to get it.
            put("catalog", api.view(document).catalogName)
            put("revision", document.revision)
            put("pageSize", document.pageSize)
            put("url", link(document))
            // The view link is the editor link with /view added to the end.
            put("view", "${link(document)}/view")
            // The outline always covers every block, even when the Markdown is cut short.
            put("blocks", outline(tree))
            when {
                // With a limit of 20000, Markdown of 25000 characters comes back as its first
                // 20000 characters plus a note naming both numbers; 18000 characters come back
                // whole, with no note.
                written.length <= most -> put("markdown", written)
                else -> {
                    put("markdown", written.take(most))
                    put(
                        "note",
                        "The document is ${written.length} characters of " +
                            "Markdown, past the $most this installation hands to a " +
                            "model; read the outline and write into the blocks you need.",
                    )
                }
            }
            // The raw ProseMirror tree is added last, and only when json was asked for.
            if (json) put("content", tree)
        }
        return mapper.writeValueAsString(answer)
    }

    /**
     * Searches every document in the workspace by name and text, and answers each hit with its
     * snippet and a link.
     */
    private fun search(scope: OrknuxScope, asked: JsonNode): String {
        // A blank or missing text argument is refused, because text returns null for it.
        val needle = text(asked.path(TEXT))
            ?: return refuse("What should be looked for? Give text.")
        // The hits are listed in the order api.search hands them back.
        return mapper.writeValueAsString(
            mapOf(
                "documents" to api.search(scope.workspaceId, needle, null).map { hit ->
                    mapOf(
                        "id" to hit.document.id,
                        "name" to hit.document.name,
                        "catalog" to hit.document.catalogName,
                        "snippet" to hit.snippet,
                        // The same link a document answers with.
                        "url" to "${base()}/workspace/${hit.document.workspaceId}" +
                            "/design/documents/${hit.document.id}",
                    )
                },
            ),
        )
    }

    /**
     * Finds literal text in one document's top-level blocks and reports each match's block number,
     * page, offset within the block's plain text, and the words around it.
     */
    private fun find(document: DesignDocument, asked: JsonNode): String {
        val needle = text(asked.path(TEXT))
            ?: return refuse("What should be looked for? Give text.")
        // A value that cannot be read as a boolean leaves these flags false.
        val matchCase = asked.path(MATCH_CASE).asBoolean(false)
        // For example, with wholeWord the needle cat is found in cat-food but not in concat or
        // cat_1, because letters, digits and underscores all count as part of a word.
        val whole = asked.path(WHOLE_WORD).asBoolean(false)
        // The needle is matched literally; a whole word is bounded by
        // anything but letters, digits and underscores.
        val pattern = Regex(
            (if (whole) "(?<![\\p{L}\\p{N}_])" else "") +
                Regex.escape(needle) +
                (if (whole) "(?![\\p{L}\\p{N}_])" else ""),
            if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE),
        )
        // Only the top-level blocks are walked; any nesting inside a block is flattened to text by
        // plainText.
        val blocks = api.tree(document).path("content")
        // Pages count from 1. Blocks [paragraph, pageBreak, paragraph] put a match in block 2 on
        // page 2, and the break block itself is never searched.
        var page = 1
        val found = buildList {
            for (at in 0 until blocks.size()) {
                val block = blocks[at]
                // The block index still advances past a page break, so block numbers stay in line
                // with the outline.
                if (block.path("type").asText("") == "pageBreak") {
                    page++
                    continue
                }
                // Each newline becomes a single space, so the context reads as one line and the
                // offsets still point into the same characters.
                val words = api.content.plainText(block).replace('\n', ' ')
                // Every match in a block is reported, not just the first, and each gets its own
                // entry.
                pattern.findAll(words).forEach { match ->
                    val from = (match.range.first - CONTEXT).coerceAtLeast(0)
                    // With CONTEXT 40, a match at characters 100 to 104 in a 300-character block
                    // shows 60 to 145, with an ellipsis on both sides; a match at 10 starts the
                    // context at 0 and gets no leading ellipsis.
                    val to = (match.range.last + 1 + CONTEXT).coerceAtMost(words.length)
                    add(
                        mapOf(
                            "block" to at,
                            "page" to page,
                            "offset" to match.range.first,
                            "context" to (
                                (if (from > 0) "…" else "") +
                                    words.substring(from, to) +
                                    (if (to < words.length) "…" else "")
                                ),
                        ),
                    )
                }
            }
        }
        // The count is the total number of matches across all blocks, not the number of blocks
        // that hold them.
        return mapper.writeValueAsString(
            mapOf(
                "id" to document.id,
                "name" to document.name,
                "count" to found.size,
                "matches" to found,
                // Where it opens, to give the person.
                "url" to link(document),
            ),
        )
    }

    // ---- Files produced

    private fun export(scope: OrknuxScope, document: DesignDocument, asked: JsonNode): String {
        // The format is lower-cased, any leading dot is removed, and markdown becomes md, so
        // ".PDF" turns into pdf. Other values go to the exporter unchanged.
        val format = text(asked.path(FORMAT))
            ?.lowercase()?.removePrefix(".")?.let {
                // The word markdown is the only alias mapped; every other format text passes
                // through as it stands.
                when (it) {
                    "markdown" -> "md"
                    else -> it
                }
            } ?: return refuse("Which format? Give format: pdf, md, odt or ods.")
        // The file is built at once in memory; its byte count is reported, and its content is
        // stored only when there is a session.
        val made = exports.export(requireNotNull(document.id), format)
        // The reply gives a download link and an editor link, and the content key when the file
        // could be stored.
        return mapper.writeValueAsString(
            buildMap {
                put("id", document.id)
                put("name", document.name)
                put("format", format)
                put("filename", made.filename)
                put("bytes", made.bytes.size)
                // The download link names the format, so calling it again builds the same format
                // the tool was asked for.
                put("download", "${base()}/api/documents/${document.id}/export/$format")
                // Where it opens, to give the person - the same link
                // a document answers with above.
                put("url", link(document))
                // Held in the conversation under a key, for whatever
                // sends or saves it.
                scope.session?.let { session ->
                    val key = "document.${document.id}." +
                        "${System.nanoTime().toString(36)}.${made.extension}"
                    // The bytes are Base64-encoded and then written as a JSON string literal,
                    // which is why kept unwraps a JSON string before decoding a stored value. The
                    // key is built from the document id, System.nanoTime in base 36 and the file
                    // extension, so it differs from one call to the next.
                    val encoded = mapper.writeValueAsString(
                        Base64.getEncoder().encodeToString(made.bytes),
                    )
                    // scratch.put answers null when it stored the value, or a reason when it did
                    // not.
                    when (val refused = scratch.put(session, key, encoded, StoredKind(made.contentType, true))) {
                        // On success the key goes into the reply; on failure the reason becomes a
                        // note, and the export link is still given.
                        null -> put("contentKey", key)
                        else -> put("note", refused)
                    }
                }
            },
        )
    }

    // ---- Writing

    private fun create(scope: OrknuxScope, asked: JsonNode): String {
        // Creates a document, optionally filed in a catalog and filled from Markdown, and answers
        // it as read back from storage.
        val name = text(asked.path("name"))
            ?: return refuse("What is it called? Give it a name.")
        // A page size that DocumentPageSize.of does not know is refused; a known one is stored by
        // its enum name, and null is passed on when none is given.
        val pageSize = text(asked.path(PAGE_SIZE))?.let {
            // The return inside let leaves create altogether, so nothing is made when the page
            // size is bad.
            DocumentPageSize.of(it)?.name
                ?: return refuse("A page is A3, A4, A5, LETTER or LEGAL, not $it")
        }
        // A catalog is filed in by name: the one of that name, or a new
        // one made here.
        val catalogId = text(asked.path(CATALOG))?.let { named ->
            catalogs.findByWorkspaceIdOrderByNameAsc(scope.workspaceId)
                .firstOrNull { it.name.equals(named, ignoreCase = true) }?.id
                ?: api.createDocumentCatalog(scope.workspaceId, named).id
        }
        // Both a missing markdown argument and Markdown that markdown.document turns into null
        // give empty content.
        val content = text(asked.path(MARKDOWN))?.let { markdown.document(it) ?: api.content.empty() }
            ?: api.content.empty()
        // The content goes through api.content.checked for this workspace before it is stored, and
        // any DocumentContentInvalidException raised along the way reaches the caller as a refusal
        // from run. The door is TOOL when the scope has no documentTurn and CHAT when it has one.
        val created = api.create(
            workspaceId = scope.workspaceId,
            catalogId = catalogId,
            name = name,
            doc = api.content.checked(content, scope.workspaceId),
            pageSize = pageSize,
            door = if (scope.documentTurn == null) DocumentDoor.TOOL else DocumentDoor.CHAT,
            turn = scope.documentTurn,
        )
        // Read back from storage, so the answer shows what was saved.
        return written(api.find(created.id))
    }

    /**
     * Replaces either the whole document or the blocks from..to with new Markdown, carrying
     * colours and highlights over, and saves the result.
     */
    private fun write(scope: OrknuxScope, document: DesignDocument, asked: JsonNode): String {
        val text = text(asked.path(MARKDOWN))
            ?: return refuse("Give the markdown to write.")
        // A missing from, or the string end, gives null and so selects whole-document replacement.
        val from = int(asked.path(FROM))
        // Block numbers are checked against the blocks as they are stored now, not against any
        // outline the model read earlier.
        val blocks = blocksOf(document)
        // Carries colours and highlights over to the words that stay the same.
        val carry = DocumentMarkCarry(
            mapper,
            tuning.get(Tunable.DOCUMENT_MARKS_CARRY_CHARACTERS),
        )
        // Both branches produce the new document and the list of highlights that could not be
        // carried over.
        val (replaced, dropped) = when (from) {
            null -> {
                // Whole replacement parses the Markdown as a full document and takes its content
                // array; its elements are cast to ObjectNode, the same shape blocksOf gives.
                val written = markdown.document(text).path("content")
                // Every old block is offered to the carry, so marks can follow unchanged words
                // wherever they end up.
                carry.carry(
                    before = blocks,
                    after = List(written.size()) { written[it] as ObjectNode },
                ).let { withBlocks(it.blocks) to it.dropped }
            }

            else -> {
                // A missing to replaces only the from block.
                val to = int(asked.path(TO)) ?: from
                // For a document of blocks 0 to 4, the range from 2 to 3 is accepted, while from 3
                // to 2, to 5 and from -1 are all refused with the valid range.
                if (from < 0 || to < from || to >= blocks.size) return refuse(
                    "${document.name} has blocks 0 to ${blocks.size - 1}; " +
                        "from and to have to be among them, from first",
                )
                // Only the blocks being replaced are offered to the carry; the blocks kept on
                // either side keep their own marks untouched.
                carry.carry(
                    before = blocks.subList(from, to + 1),
                    after = markdown.read(text),
                ).let {
                    // With blocks 0 to 4 and the range from 1 to 2, the new list is block 0, then
                    // the new blocks, then blocks 3 and 4.
                    withBlocks(blocks.subList(0, from) + it.blocks + blocks.subList(to + 1, blocks.size)) to it.dropped
                }
            }
        }
        // Whatever the carry dropped is passed through so the reply can name it.
        return saved(scope, document, replaced, dropped)
    }

    /**
     * Inserts parsed Markdown before block at, or after the last block, and leaves every existing
     * block as it was.
     */
    private fun insert(scope: OrknuxScope, document: DesignDocument, asked: JsonNode): String {
        val text = text(asked.path(MARKDOWN))
            ?: return refuse("Give the markdown to put in.")
        val blocks = blocksOf(document)
        // Leaving out at, or giving end, sets at to the block count, which appends.
        val at = int(asked.path(AT)) ?: blocks.size
        // at may equal the block count. With 3 blocks, at 1 gives block 0, the new blocks, then
        // blocks 1 and 2; at 3 appends; at 4 is refused.
        if (at !in 0..blocks.size) return refuse(
            "${document.name} has blocks 0 to ${blocks.size - 1}; " +
                "at is one of them, or ${blocks.size} for the end",
        )
        // Insert uses no carry, so its reply never lists dropped marks.
        return saved(
            scope = scope,
            document = document,
            doc = withBlocks(blocks.subList(0, at) + markdown.read(text) + blocks.subList(at, blocks.size)),
        )
    }

    /**
     * Appends a heading of the given level, with the Markdown under it, after the last block that
     * holds anything.
     */
    private fun append(scope: OrknuxScope, document: DesignDocument, asked: JsonNode): String {
        val heading = text(asked.path(HEADING))
            ?: return refuse("Give the section a heading.")
        // The level defaults to 2 and is clamped, so 0 becomes 1 and 9 becomes 6.
        val level = (int(asked.path(LEVEL)) ?: 2).coerceIn(1, 6)
        // Newlines in the heading become spaces, keeping it to one ATX heading line; without
        // markdown the section is the heading alone.
        val section = markdown.read(
            "${"#".repeat(level)} ${heading.replace("\n", " ")}\n\n" +
                (text(asked.path(MARKDOWN)) ?: ""),
        )
        // Empty paragraphs at the end are dropped, so the section follows
        // the last thing written.
        val kept = blocksOf(document).dropLastWhile(::emptyParagraph)
        // The heading and body blocks come straight after the kept blocks, with nothing left
        // between them.
        return saved(scope, document, withBlocks(kept + section))
    }

    /**
     * Puts a picture in a document as a block of its own. A picture held
     * under a key in this conversation is kept as a Design picture first
     * and put in as that.
     */
    private fun addImage(scope: OrknuxScope, document: DesignDocument, asked: JsonNode): String {
        // The key is read before the artifact is checked, but it is used only when no artifact is
        // given.
        val key = text(asked.path(KEY))
        // A malformed artifact id is refused even when a valid key is also given; a valid one is
        // taken in the form artifactOf returns.
        val given = text(asked.path(ARTIFACT))?.let {
            DocumentMarkdown.artifactOf(it)
                ?: return refuse("$it is not an artifact id, such as DESIGN-12")
        }
        // The caption is written under the picture and, for a picture imported by key, also serves
        // as its name.
        val caption = text(asked.path(CAPTION))
        // A picture already on the Artifacts page is put in by its id.
        val artifact = when (given) {
            // With no artifact, a key is required; the import is named by the caption, or by the
            // document's name when there is no caption.
            null -> {
                // This return leaves addImage with the refusal when neither a key nor an artifact
                // is given.
                key ?: return refuse(
                    "Give the key a picture is held under, or the artifact id of one.",
                )
                // A refusal from kept is answered unchanged, and the document is left untouched.
                when (val kept = kept(scope, key, caption ?: document.name)) {
                    is Kept.Refused -> return refuse(kept.why)
                    is Kept.Picture -> kept.artifact
                }
            }

            else -> {
                // The artifact must exist in this workspace and have a content type beginning with
                // image/, so another workspace's id is reported as missing.
                val held = artifacts.storedOf(scope.workspaceId, given)
                    ?: return refuse("There is no artifact $given in this workspace")
                // This check reads only the stored content type, never the bytes themselves.
                if (!held.contentType.startsWith("image/")) {
                    return refuse("$given is ${held.contentType}, not a picture")
                }
                // A picture found on the Artifacts page is placed by its id, with no import and no
                // copy.
                given
            }
        }
        // An image block of its own, its settings under attrs.
        val picture = mapper.createObjectNode().put("type", "image")
        // putObject returns the new attrs node, so the later puts add to that node and not to the
        // block itself.
        val attrs = picture.putObject("attrs")
            .put("artifact", artifact)
        caption?.let { attrs.put("caption", it) }
        text(asked.path(ALT))?.let { attrs.put("alt", it) }
        // The width is a percentage clamped to 5 through 100: 150 becomes 100 and 0 becomes 5.
        int(asked.path(WIDTH))?.let { attrs.put("width", it.coerceIn(5, 100)) }
        // The document's blocks are read only after the picture is ready, so an import by key
        // comes first.
        val blocks = blocksOf(document)
        // Placement follows the same rules as insert: a missing at or end appends, and at may
        // equal the block count.
        val at = int(asked.path(AT)) ?: blocks.size
        // An out-of-range at is found only after any import by key, so that picture is already
        // stored when this refusal comes.
        if (at !in 0..blocks.size) return refuse(
            "${document.name} has blocks 0 to ${blocks.size - 1}; " +
                "at is one of them, or ${blocks.size} for the end",
        )
        // The block is spliced in as a single one-item list, after blocks 0 to at minus 1.
        return saved(
            scope = scope,
            document = document,
            doc = withBlocks(blocks.subList(0, at) + listOf(picture) + blocks.subList(at, blocks.size)),
        )
    }

    /**
     * Keeps the picture a conversation holds under [key] as a Design
     * picture named [name], and answers its artifact id.
     */
    private fun kept(scope: OrknuxScope, key: String, name: String): Kept {
        // Only a conversation has a session, so a scope without one can only place pictures by
        // artifact id.
        val session = scope.session
            ?: return Kept.Refused(
                "There is no conversation here holding pictures under keys; " +
                    "give the artifact id of one on the Artifacts page",
            )
        // A missing key is refused by name.
        val stored = scratch.get(session, key)
            ?: return Kept.Refused("Nothing is held under $key in this conversation")
        // The stored kind may be null; a value with no kind is treated as Base64 binary.
        val kind = scratch.kindOf(session, key)
        // A value held as a JSON string is unwrapped first.
        val read = runCatching { mapper.readTree(stored) }.getOrNull()
            ?.takeIf { it.isString }?.stringValue() ?: stored
        // A kind marked as not binary, such as SVG text, is taken as its UTF-8 bytes; anything
        // else is Base64-decoded after trimming, and text that does not decode is refused.
        val picture = when {
            kind != null && !kind.binary -> read.toByteArray()
            else -> runCatching { Base64.getDecoder().decode(read.trim()) }.getOrNull()
        } ?: return Kept.Refused("What is held under $key is not a picture")
        // A value counts as SVG when its kind says image/svg+xml, or when its first 256 bytes,
        // after leading whitespace, begin with <svg or <?xml. The copy is cut to the real size so
        // a short value is not padded.
        val isSvg = kind?.contentType == "image/svg+xml" ||
            picture.copyOf(minOf(picture.size, 256)).toString(Charsets.UTF_8).trimStart().let {
                it.startsWith("<svg") || it.startsWith("<?xml")
            }
        // An SVG is drawn to a PNG before it is kept.
        val bytes = when {
            isSvg -> {
                // The SVG is rasterised to a PNG at the tunable pixel size, and a drawing that
                // fails is refused without calling the import.
                when (val drawn = svgs.png(picture.toString(Charsets.UTF_8), tuning.get(Tunable.DOCUMENT_SVG_PIXELS))) {
                    is SvgRenderer.Drawing.Refused -> return Kept.Refused("The SVG under $key could not be drawn")
                    is SvgRenderer.Drawing.Drawn -> drawn.png
                }
            }
            else -> picture
        }
        // The import refuses what it will not take, and hands back the
        // picture's artifact id.
        return try {
            // The import takes the workspace id as text and the image as Base64, with the name cut
            // to 120 characters; whatever it rejects, it throws.
            val kept = images.importDesignImage(
                ImportDesignImageInput(
                    scope.workspaceId.toString(),
                    Base64.getEncoder().encodeToString(bytes),
                    name = name.take(120),
                ),
            )
            // The import's returned id is the one the image block will point at.
            Kept.Picture(kept.id)
        } catch (refused: Exception) {
            Kept.Refused(refused.message ?: "The picture under $key could not be kept")
        }
    }

    /** A picture kept, or the reason none was. */
    private sealed interface Kept {
        /**
         * The artifact id the image block will point at.
         */
        data class Picture(val artifact: String) : Kept
        /**
         * A reason to pass straight back to the model.
         */
        data class Refused(val why: String) : Kept
    }

    /**
     * Saves a replacement of the whole content and answers with the
     * outline as it now stands.
     */
    private fun saved(
        scope: OrknuxScope,
        document: DesignDocument,
        doc: ObjectNode,
        dropped: List<String> = emptyList(),
    ): String {
        // The document id must not be null here; the save takes the whole new content and the
        // scope's documentTurn.
        api.saveContent(requireNotNull(document.id), doc, scope.documentTurn)
        // The document is fetched again, so the reply shows the revision and blocks as they were
        // stored.
        return written(api.find(requireNotNull(document.id)), dropped)
    }

    /**
     * Builds the reply for every write: id, name, revision, editor link and a fresh outline. When
     * highlights were dropped, it lists them and tells the model to report them and how to put one
     * back.
     */
    private fun written(
        document: DesignDocument,
        dropped: List<String> = emptyList(),
    ): String = mapper.writeValueAsString(
        buildMap {
            put("id", document.id)
            put("name", document.name)
            put("revision", document.revision)
            put("url", link(document))
            // The outline is built from the stored tree, so its numbers are the ones the next edit
            // must use.
            put("blocks", outline(api.tree(document)))
            when {
                // An empty dropped list gives only the save note, with no dropped field.
                dropped.isEmpty() -> put(
                    "note",
                    "Saved. Give the person the url, which opens it in the document editor.",
                )

                else -> {
                    put("dropped", dropped)
                    put(
                        "note",
                        "Saved, but " + dropped.joinToString("; ") + ". Tell " +
                            "the person which highlights and colours went; if " +
                            "one should stay, write it back as a mark or " +
                            "span tag on the words it belongs to. Give the " +
                            "person the url, which opens it in the document editor.",
                    )
                }
            }
        },
    )

    /**
     * Every top-level block's first words, with span and mark tags taken
     * off: the index the model edits by.
     */
    private fun outline(tree: JsonNode): List<Map<String, Any>> {
        // The outline pairs each Markdown block with the tree block at the same index, so
        // markdown.blocksOf must give one entry per top-level block, in order. Each entry's text
        // has its span and mark tags removed, its whitespace runs joined into single spaces, and
        // is cut to OUTLINE_WORDS characters.
        val written = markdown.blocksOf(tree)
        return written.mapIndexed { at, block ->
            mapOf(
                "at" to at,
                "type" to tree.path("content")[at].path("type").asText(""),
                "text" to MARK_TAGS.replace(block, "")
                    .replace(Regex("""\s+"""), " ")
                    .trim()
                    .take(OUTLINE_WORDS),
            )
        }
    }

    // ---- The tree's blocks, as the working list

    private fun blocksOf(document: DesignDocument): List<ObjectNode> {
        // A document with no content array gives an empty list, because a missing node has size 0.
        val content = api.tree(document).path("content")
        // Each top-level block is cast to ObjectNode, so a block that is not an object would fail
        // here.
        return List(content.size()) { content[it] as ObjectNode }
    }

    private fun withBlocks(blocks: List<ObjectNode>): ObjectNode {
        // Every save goes through here, so the saved root is always a doc node with a content
        // array holding the given blocks in order.
        val doc = mapper.createObjectNode().put("type", "doc")
        val content = doc.putArray("content")
        blocks.forEach(content::add)
        return doc
    }

    /** A paragraph with nothing in it. */
    private fun emptyParagraph(block: ObjectNode) =
        block.path("type").asText() == "paragraph" && block.path("content").isEmpty

    // ---- Arguments and answers

    /**
     * The document a reference names: its id, or its name when only one
     * document here has it; a name held more than once has to be given
     * as an id.
     */
    private fun withDocument(scope: OrknuxScope, asked: JsonNode, then: (DesignDocument) -> String): String {
        // A missing or blank document argument is refused with a pointer to the list tool.
        val named = text(asked.path(DOCUMENT))
            ?: return refuse("Which document? Give its name or id; $LIST lists them.")
        // A document matches when its name equals the argument without regard to case, or when its
        // id, as a string, equals it exactly.
        val held = documents.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
            .filter { it.name.equals(named, ignoreCase = true) || it.id?.toString() == named }
        // No match is refused with the same pointer to the list tool.
        if (held.isEmpty()) return refuse("There is no document called $named here; $LIST lists them")
        // Several matches are refused only when none of them is matched by id. Two documents both
        // named Notes are refused, but an id that is also another document's name still picks the
        // one with that id.
        if (held.size > 1 && held.none { it.id?.toString() == named }) {
            return refuse("More than one document is called $named; use its id")
        }
        // An id match wins over a name match; otherwise the single name match is used.
        val document = held.firstOrNull { it.id?.toString() == named } ?: held.first()
        return then(document)
    }

    /**
     * A string is trimmed, and a blank one becomes null; a number is turned into its text, so an
     * id given as a JSON number still finds the document.
     */
    private fun text(node: JsonNode): String? = when {
        node.isString -> node.stringValue()?.trim()?.takeIf(String::isNotEmpty)
        node.isNumber -> node.asText()
        else -> null
    }

    /**
     * Numbers are read directly; a string is trimmed and parsed, the word end in any case becomes
     * null so the caller's default applies, and a string that is not an integer is null too.
     */
    private fun int(node: JsonNode): Int? = when {
        node.isNumber -> node.asInt()
        node.isString -> node.stringValue()?.trim()
            ?.takeUnless { it.equals("end", ignoreCase = true) }
            ?.toIntOrNull()

        else -> null
    }

    /** Where the document opens in the editor. */
    private fun link(document: DesignDocument) =
        "${base()}/workspace/${document.workspaceId}/design/documents/${document.id}"

    /**
     * Links use the installation's base address when one is set, or else the first allowed web
     * origin without its trailing slash; with neither, links start at the path.
     */
    private fun base() = address.base().ifEmpty { web.allowedOrigins.firstOrNull()?.trimEnd('/') ?: "" }

    /**
     * Every refusal has the same shape, a JSON object whose single field is error.
     */
    private fun refuse(says: String) = mapper.writeValueAsString(mapOf("error" to says))

    companion object {
        const val LIST = "orknux_documents"
        const val READ = "orknux_document"
        const val SEARCH = "orknux_search_documents"
        const val EXPORT = "orknux_document_export"
        const val CREATE = "orknux_create_document"
        const val WRITE = "orknux_write_document"
        const val INSERT = "orknux_insert_into_document"
        const val APPEND = "orknux_append_document_section"
        const val ADD_IMAGE = "orknux_add_document_image"
        const val FIND = "orknux_find_in_document"

        // The tools that read or edit one document.
        val EDITING = setOf(READ, FIND, WRITE, INSERT, APPEND, ADD_IMAGE)

        // The tools that read one document.
        val READING = setOf(READ, FIND)

        // handles checks names against this set.
        val NAMES = setOf(
            LIST,
            READ,
            SEARCH,
            FIND,
            EXPORT,
            CREATE,
            WRITE,
            INSERT,
            APPEND,
            ADD_IMAGE,
        )

        // These are the JSON argument names the tool parameters declare and the handlers read.
        private const val DOCUMENT = "document"
        private const val CATALOG = "catalog"
        private const val MARKDOWN = "markdown"
        private const val AS = "as"
        private const val TEXT = "text"
        private const val FROM = "from"
        private const val FORMAT = "format"
        private const val PAGE_SIZE = "pageSize"
        private const val TO = "to"
        private const val AT = "at"
        private const val HEADING = "heading"
        private const val LEVEL = "level"
        private const val KEY = "key"
        private const val ARTIFACT = "artifact"
        private const val CAPTION = "caption"
        private const val ALT = "alt"
        private const val WIDTH = "width"

        private const val MATCH_CASE = "matchCase"
        private const val WHOLE_WORD = "wholeWord"

        // The outline keeps at most this many characters of each block's text.
        private const val OUTLINE_WORDS = 80

        /** Characters shown each way around a found word. */
        private const val CONTEXT = 40

        /** The span and mark tags the outline leaves out. */
        private val MARK_TAGS = Regex("""</?(span|mark)(\s[^<>]*)?>""", RegexOption.IGNORE_CASE)

        // This text is spliced into the descriptions of read, create, write and insert, and it
        // names ADD_IMAGE through a string template that is resolved when the code is compiled.
        private const val MARKDOWN_SAID =
            "Markdown as usual - headings, lists, tables, **bold**, *italic*, " +
                "~~struck~~, <u>underlined</u>, `code`, links and fenced code; " +
                "coloured words are <span style=\"color:#c0392b\">words</span> " +
                "(a #rrggbb colour), and highlighted words with a note on them " +
                "are <mark data-note=\"the note\" data-note-id=\"n1\">words</mark> " +
                "- keep a highlight's data-note-id as you read it, and leave it " +
                "out on a new one; " +
                "a link to another of the workspace's documents is " +
                "[its name](document:<its id>), and is shown with that " +
                "document's current name; a line holding only <!-- pagebreak --> " +
                "starts a new page; a picture already in the document is " +
                "![alt](artifact:DESIGN-12 \"caption\"), and a new one goes in " +
                "through $ADD_IMAGE. " +
                "Rewriting words keeps the colours and highlights on the " +
                "words that stay the same; a highlight whose words all go is " +
                "named in the answer."

        // This matches what written returns: the url and the outline as it now stands.
        private const val ANSWERED =
            "Answers the document's url - where it opens in the editor, to give " +
                "the person - and its outline as it now stands."
    }
}

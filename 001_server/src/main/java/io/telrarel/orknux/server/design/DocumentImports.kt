package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkspaceArtifactAPI
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Base64
import java.util.zip.ZipInputStream

import javax.imageio.ImageIO

import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.stereotype.Controller

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/** Imports a document file's content into a document, keeping its pictures as design images
 *  of the document's workspace. */
@Controller
class DocumentImports(
    @Lazy private val api: DocumentAPI,
    @Lazy private val pictures: DesignImageAPI,
    @Lazy private val artifacts: WorkspaceArtifactAPI,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val settings: InstallationSettings,
    private val tuning: Tuning = Tuning.DEFAULTS,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    @MutationMapping
    fun importDocumentFile(
        @Argument id: Long,
        @Argument filename: String,
        @Argument file: String,
    ): DocumentImportView {
        val held = api.find(id)
        // Only the last path segment of either separator style is kept, so a client path cannot
        // carry folders into the stored name; blank names become "file", and names are cut to 255
        // characters.
        val name = filename.trim().substringAfterLast('/').substringAfterLast('\\')
            .ifEmpty { "file" }.take(255)
        val bytes = runCatching {
            // Accepts a plain base64 string or a data URL; everything up to "base64," is dropped
            // when present.
            Base64.getDecoder().decode(file.substringAfter("base64,").trim())
        }.getOrNull() ?: throw DocumentImportUnreadableException(name, "it is not base64")

        // Checked before any of it is parsed: against the installation's upload limits,
        // then against the tunable import size.
        settings.requireUploadable(name, bytes.size)
        val ceiling = tuning.get(Tunable.DOCUMENT_IMPORT_MB)
        // Widened to Long before multiplying so a large ceiling cannot overflow Int.
        if (bytes.size > ceiling.toLong() * MB) {
            // Rounded up, so 10 MB plus one byte is reported as 11 MB.
            throw DocumentImportTooLargeException(name, (bytes.size + MB - 1) / MB, ceiling)
        }
        val format = DocumentImportFormat.of(name, bytes)
            ?: throw DocumentImportFormatUnknownException(name)

        val keeper = Keeper(held.workspaceId, tuning.get(Tunable.DOCUMENT_IMPORT_PICTURES_MOST))
        val raw: ObjectNode = try {
            read(format, bytes, keeper)
        } catch (refused: DocumentImportUnreadableException) {
            throw refused
        } catch (failed: Exception) {
            log.info("Could not read {} as {}: {}", name, format, failed.toString())
            throw DocumentImportUnreadableException(
                name, failed.message?.take(300) ?: failed.javaClass.simpleName,
            )
        }
        // Pictures that are not stored in the workspace are dropped before the content is checked.
        val tree = api.content.checked(withoutStrangers(raw, held.workspaceId), held.workspaceId)
        // The written document must also fit the document size ceiling.
        val written = api.content.write(tree)
        val longest = tuning.get(Tunable.DOCUMENT_CHARACTERS_MOST)
        // Measured on the written form, after unknown pictures are gone, since that is what gets
        // stored.
        if (written.length > longest) throw DocumentTooLargeException(written.length, longest)
        audit.record(held.workspaceId, WorkspaceAuditCategory.WORKSPACE,
            "Document ${held.name} imported from $name")
        return DocumentImportView(written, format.said, keeper.kept, keeper.leftOut)
    }

    /** Reads the bytes as the given format; pictures found on the way go through [keep]. */
    fun read(
        format: DocumentImportFormat,
        bytes: ByteArray,
        keep: Keeper,
    ): ObjectNode = when (format) {
        DocumentImportFormat.PDF -> DocumentPdfReader(mapper, tuning).read(bytes, keep::picture)
        DocumentImportFormat.MARKDOWN -> DocumentMarkdown(mapper).document(text(bytes))
        DocumentImportFormat.MARKDOWN_ZIP -> markdownZip(bytes, keep)
        DocumentImportFormat.ODT -> DocumentOdtReader(mapper).read(bytes, keep::picture)
        DocumentImportFormat.DOCX -> DocumentDocxReader(mapper).read(bytes, keep::picture)
        DocumentImportFormat.HTML -> DocumentHtmlReader(mapper).read(bytes, keep::picture)
        DocumentImportFormat.TEXT -> DocumentHtmlReader(mapper).plain(text(bytes))
    }

    private fun markdownZip(bytes: ByteArray, keep: Keeper): ObjectNode {
        // Read once, in the archive's own order, so which picture is over the limit is the
        // same picture every time.
        val files = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory) {
                    // Reading one byte past the remaining allowance is what shows an entry
                    // overflowing: an entry that fits exactly leaves total at the limit, one byte
                    // more pushes it over. With 0 bytes left the read asks for 1, so any further
                    // non-empty entry fails.
                    val read = zip.readNBytes((ZIP_MOST - total).coerceAtLeast(0)
                        .coerceAtMost(Int.MAX_VALUE.toLong()).toInt() + 1)
                    total += read.size
                    if (total > ZIP_MOST)
                        throw DocumentImportUnreadableException("zip", "it unpacks to more than 512 MB")
                    // Backslashes and a leading "./" are normalised so paths written in the
                    // Markdown match entry names; a later entry with the same normalised name
                    // replaces the earlier one.
                    files[entry.name.replace('\\', '/').removePrefix("./")] = read
                }
            }
        }
        // The first Markdown file in archive order is the document; any others are only reachable
        // as destinations, and only pictures are looked up.
        val markdown = files.entries.firstOrNull {
            val ext = it.key.lowercase()
            ext.endsWith(".md") || ext.endsWith(".markdown")
        } ?: throw DocumentImportUnreadableException("zip", "it holds no Markdown file")
        val base = markdown.key.substringBeforeLast('/', "")
        val kept = LinkedHashMap<String, String?>()
        return DocumentMarkdown(mapper, { destination ->
            DocumentMarkdown.artifactOf(destination) ?: run {
                val asked = destination ?: return@run null
                // A literal plus is escaped first so decoding keeps it as a plus instead of
                // turning it into a space; a malformed escape falls back to the path as written.
                val path = runCatching { URLDecoder.decode(asked.replace("+", "%2B"), Charsets.UTF_8) }
                    .getOrDefault(asked)
                // Decoded, as written, and relative to the Markdown file's own folder.
                val candidates = listOf(path, asked, if (base.isEmpty()) path else "$base/$path")
                // Each archive file is stored at most once however often the Markdown points at
                // it; a picture that could not be kept is remembered as null and not tried again.
                candidates.firstOrNull { it in files }?.let { inZip ->
                    kept.getOrPut(inZip) { keep.picture(requireNotNull(files[inZip]), inZip.substringAfterLast('/')) }
                }
            }
        }).document(text(markdown.value))
    }

    /** Drops every image node whose artifact is not stored in the workspace. */
    private fun withoutStrangers(doc: ObjectNode, workspaceId: Long): ObjectNode {
        fun walk(node: JsonNode) {
            val children = node.path("content")
            if (!children.isArray) return
            val list = children as ArrayNode
            var at = 0
            // The size is read on every pass because removing a node shifts the next one into the
            // same index, which is why removal skips the increment.
            while (at < list.size()) {
                val child = list[at]
                if (child.path("type").asText("") == "image") {
                    val artifact = child.path("attrs").path("artifact").asText("")
                    // An image with no artifact, or one not stored in this workspace, is removed
                    // with its attributes rather than kept as an empty placeholder.
                    if (artifact.isEmpty() || artifacts.storedOf(workspaceId, artifact) == null) {
                        // Dropped whole.
                        list.remove(at)
                        continue
                    }
                }
                walk(child)
                at++
            }
        }
        walk(doc)
        return doc
    }

    /** A file may arrive with a byte-order mark; the parser must not take it for a line. */
    private fun text(bytes: ByteArray): String =
        String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")

    /** Stores the pictures found while reading, up to [most], and counts what was kept and
     *  what was left out. */
    inner class Keeper(
        private val workspaceId: Long,
        private val most: Int,
    ) {
        var kept = 0
            private set
        var leftOut = 0
            private set

        /** The stored id, or null when no picture could be kept. */
        fun picture(bytes: ByteArray, name: String?): String? {
            // Once the limit is reached every further picture is counted as left out without being
            // decoded or stored, so an upload cannot trigger unbounded stores.
            if (kept >= most) { leftOut++; return null }
            val keepable = keepable(bytes) ?: run { leftOut++; return null }
            // The extension is dropped for the image name; a name blank after trimming falls back
            // to a fixed label.
            val called = name?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }?.take(200)
                ?: "Imported picture"
            // A failed store is counted and logged, not thrown, so one bad picture leaves the rest
            // of the document importable.
            return runCatching {
                pictures.importDesignImage(ImportDesignImageInput(
                    workspaceId.toString(), Base64.getEncoder().encodeToString(keepable),
                    name = called)).id
            }.onSuccess { kept++ }.onFailure {
                leftOut++
                log.info("A picture in an imported document was not kept: {}", it.message)
            }.getOrNull()
        }
    }

    companion object {
        /** PNG, JPEG, GIF and WebP are kept as they arrive; anything else ImageIO can decode
         *  is re-encoded as PNG, and the rest gives null. */
        fun keepable(bytes: ByteArray): ByteArray? {
            fun starts(bytes: ByteArray, vararg head: Int): Boolean =
                bytes.size >= head.size && head.indices.all { bytes[it].toInt() and 0xFF == head[it] }
            // PNG, JPEG, GIF and WebP.
            val alreadyAKind = starts(bytes, 0x89, 0x50, 0x4E, 0x47) ||
                starts(bytes, 0xFF, 0xD8, 0xFF) || starts(bytes, 0x47, 0x49, 0x46, 0x38) ||
                bytes.size >= 12 && starts(bytes, 0x52, 0x49, 0x46, 0x46) &&
                String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
            if (alreadyAKind) return bytes
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
                ?: return null
            return runCatching {
                ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            }.getOrNull()
        }
        private const val MB = 1024 * 1024
        /** Most bytes a Markdown archive may unpack to. */
        private const val ZIP_MOST = 512L * MB
    }
}

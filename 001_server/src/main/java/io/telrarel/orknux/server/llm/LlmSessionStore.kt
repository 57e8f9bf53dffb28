package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.ChatAttachmentRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.workflow.script.SessionScratch
import io.telrarel.orknux.workflow.script.StoredKind
import java.util.Base64
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * Named values a session keeps for its tools: JSON text, or a file's bytes as a base64 JSON string, or a
 * reference to an attachment or a temporary file whose bytes live elsewhere. Writing a name again replaces it.
 * A refused write answers why, for the model to read; null means kept.
 */
@Service
class LlmSessionStore(
    private val entries: LlmSessionStoreRepository,
    private val settings: InstallationSettings,
    private val mapper: ObjectMapper,
    private val attachments: ChatAttachmentRepository,
    private val files: AttachmentStore,
) : SessionScratch {

    @Transactional
    override fun put(sessionId: Long, key: String, json: String, kind: StoredKind?): String? {
        // The name is trimmed here and in every lookup, so " plan" and "plan" are the same key.
        // Names given to putTemporary and putAttachment are trimmed but not length-checked.
        val name = key.trim()
        if (name.isEmpty() || name.length > MAX_NAME) return "A key is 1 to $MAX_NAME characters"
        // The limit is counted in characters of the JSON text against sessionValueMaxMb times
        // 1,048,576. For example, 2 MB allows 2,097,152 characters.
        if (json.length > mostBinaryBytes()) return "The value is larger than the ${settings.sessionValueMaxMb()} MB a session keeps under one key"
        return keep(LlmSessionStoreEntry(sessionId, name, json, kind?.contentType, kind?.binary))
    }

    /** Keeps a reference to a temporary file under [key]. */
    @Transactional
    fun putTemporary(sessionId: Long, key: String, fileId: Long, kind: StoredKind): String? =
        keep(LlmSessionStoreEntry(sessionId, key.trim(), "", kind.contentType, kind.binary, temporaryFileId = fileId))

    /** Keeps a reference to a chat attachment under [key]. */
    @Transactional
    fun putAttachment(sessionId: Long, key: String, attachmentId: Long, kind: StoredKind): String? =
        keep(LlmSessionStoreEntry(sessionId, key.trim(), "", kind.contentType, kind.binary, attachmentId = attachmentId))

    override fun get(sessionId: Long, name: String): String? = entry(sessionId, name)?.value

    fun has(sessionId: Long, key: String): Boolean = entry(sessionId, key) != null

    fun kindOf(sessionId: Long, key: String): StoredKind? =
        entry(sessionId, key)?.let { StoredKind(it.contentType, it.binary ?: false) }

    /**
     * The content kept under [key]: a binary value's bytes, a text value's text, an attachment's
     * bytes from the attachment store. Null for nothing, for an attachment the store has lost, and
     * for the temporary files whose bytes are held elsewhere.
     */
    fun content(sessionId: Long, key: String): StoredContent? {
        val held = entry(sessionId, key) ?: return null
        val kind = StoredKind(held.contentType, held.binary ?: false)
        // An attachment reference reads from the attachment store. If the attachment row is gone
        // or its file no longer exists, the answer is null rather than an error.
        held.attachmentId?.let { id ->
            val file = attachments.findByIdOrNull(id)?.takeIf { files.exists(it.location) } ?: return null
            return StoredContent(kind, file.sizeBytes, files.pathOf(file.location), "attachment:$id") { files.open(file.location) }
        }
        // A temporary file's bytes are not kept in this store, so no content can be given from
        // here.
        if (held.temporaryFileId != null) return null
        // A value stored as a JSON string is unwrapped first. Any other value, including text that
        // is not JSON, is used exactly as stored.
        val text = runCatching { mapper.readTree(held.value) }.getOrNull()?.takeIf { it.isString }?.stringValue()
        val bytes = if (kind.binary) {
            // A binary value that does not decode as base64 counts as nothing rather than failing
            // the call.
            runCatching { Base64.getDecoder().decode((text ?: held.value).trim()) }.getOrNull() ?: return null
        } else {
            (text ?: held.value).toByteArray(Charsets.UTF_8)
        }
        return StoredContent.of(bytes, kind)
    }

    /** What to tell the model about a name that holds nothing: [message], or which names there are. */
    fun nothingUnder(sessionId: Long?, name: String, message: String? = null): String {
        val said = message ?: "Nothing in this session is kept under \"$name\"."
        val names = sessionId?.let { entries.findBySessionId(it) }.orEmpty().map { it.name }.sorted()
        return if (names.isEmpty()) said else "$said It keeps: ${names.joinToString(", ")}."
    }

    /** The most bytes one value may hold. */
    fun mostBinaryBytes(): Long = settings.sessionValueMaxMb() * MEGABYTE

    private fun entry(sessionId: Long, key: String): LlmSessionStoreEntry? =
        entries.findByIdOrNull(LlmSessionStoreKey(sessionId, key.trim()))

    private fun keep(row: LlmSessionStoreEntry): String? {
        val most = settings.sessionStoreMaxKeys()
        // Only a new name counts against the limit; rewriting an existing name always succeeds.
        // With 50 allowed and 50 held, replacing one works but adding a 51st is refused.
        if (!entries.existsById(LlmSessionStoreKey(row.sessionId, row.name)) && entries.countBySessionId(row.sessionId) >= most) {
            return "This session already keeps $most values, the most it may"
        }
        entries.save(row)
        return null
    }

    private companion object {
        const val MAX_NAME = 200
        /**
         * Counted in characters after trimming.
         */
        const val MEGABYTE = 1024L * 1024
    }
}

package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.InstallationSettings
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.util.Base64

/**
 * Puts files into attachment storage and keeps a record of each as a saved artifact, known to
 * the workspace as SAVED-n.
 *
 * A file may not replace the page of a wireframe or a picture hosted from Design, because Design
 * writes that page again each time it is saved.
 */
@Service
class SavedArtifacts(
    private val artifacts: SavedArtifactRepository,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /** Whether saving is offered at all: only where attachments are turned on for this installation. */
    fun offered(): Boolean = settings.attachmentsEnabled()

    /**
     * Put a file into storage and give it a number.
     *
     * The content comes one of two ways:
     *  * text, stored as its UTF-8 bytes;
     *  * base64-encoded bytes, when [base64] is set; content that does not decode is refused.
     *
     * [name] is what the file is called and decides its type, [description] is what is in it, and
     * [savedBy] is whoever saved it.
     */
    fun save(workspaceId: Long, savedBy: String, name: String, description: String, content: String, base64: Boolean): Saving = file(
        workspaceId, savedBy, name, description, settings.maxFileSizeMb() * 1024 * 1024,
    ) {
        // Any decoding failure becomes null, which vet turns into a refusal instead of an
        // exception.
        if (!base64) content.toByteArray(Charsets.UTF_8)
        else try { Base64.getDecoder().decode(content) } catch (e: Throwable) { null }
    }

    /** Put uploaded bytes into storage under the same rules as [save]. */
    fun upload(workspaceId: Long, savedBy: String, name: String, description: String, bytes: ByteArray): Saving = file(
        workspaceId, savedBy, name, description, settings.maxFileSizeMb() * 1024 * 1024,
    ) { bytes }

    /**
     * Put new content over one of the workspace's saved artifacts.
     * A null or blank [description] keeps the one the artifact already has.
     */
    fun replace(workspaceId: Long, id: Long, name: String, description: String?, content: String, base64: Boolean): Replacing = swap(
        workspaceId, id, name, description,
    ) {
        // Same decoding as save, so text and base64 are read the same whether new or replacing.
        if (!base64) content.toByteArray(Charsets.UTF_8)
        else try { Base64.getDecoder().decode(content) } catch (e: Throwable) { null }
    }

    /** Same as [replace], with uploaded bytes. */
    fun replaceUpload(workspaceId: Long, id: Long, name: String, description: String?, bytes: ByteArray): Replacing = swap(
        workspaceId, id, name, description,
    ) { bytes }

    /**
     * Put a file over one the workspace already has, under the same rules as a first save.
     * The result names what the artifact was called before.
     *
     * The new file goes in first, the record is pointed at it, and the old file is removed only
     * then; if the record cannot be saved, the new file is removed again.
     *
     * @param description  null or blank keeps the artifact's current description.
     */
    private fun swap(workspaceId: Long, id: Long, name: String, description: String?, bytes: () -> ByteArray?): Replacing {
        // An artifact of another workspace is reported as missing, the same as one that does not
        // exist, so numbers cannot be probed across workspaces.
        val kept = artifacts.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId }
            ?: return Replacing.Missing("This workspace has no saved artifact SAVED-$id.")

        // A wireframe's page is written again each time the wireframe is saved in Design, so a
        // replacement would not last.
        if (kept.hostedWireframeId != null) return Replacing.Refused(
            "SAVED-$id is the page of a wireframe in Design and is written again each time the " +
                "wireframe is saved; change the wireframe instead.",
        )
        // A hosted picture always shows the picture as it is saved in Design.
        if (kept.hostedImageId != null) return Replacing.Refused(
            "SAVED-$id hosts the picture DESIGN-${kept.hostedImageId} from Design and always shows " +
                "it as it is saved there; change the picture in Design instead.",
        )

        // Taken before the record is changed below, since the result reports the old name and the
        // old file is removed afterwards.
        val was = kept.name
        val gone = kept.location
        // A replacement gets the same size limit as a first save; a blank description falls back
        // to the artifact's own, which must itself pass the description checks.
        val vetted = vet(name, description?.takeIf { it.isNotBlank() } ?: kept.description, settings.maxFileSizeMb() * 1024 * 1024, bytes)
        return when (vetted) {
            is Vetting.Refused -> Replacing.Refused(vetted.reason)
            is Vetting.Vetted -> {
                // The new file is stored before the record changes, so a failed put leaves the
                // artifact exactly as it was.
                val now = try {
                    store.put(workspaceId, vetted.name, vetted.bytes)
                } catch (e: Throwable) {
                    log.warn("Could not file a replacement for artifact {} in workspace {}", id, workspaceId, e)
                    null
                } ?: return Replacing.Refused("The file could not be stored. Somebody should look at the server's log.")
                kept.name = vetted.name
                kept.description = vetted.description
                kept.contentType = typeOf(vetted.name)
                kept.sizeBytes = vetted.bytes.size
                kept.location = now
                // If this save fails the new file is removed and the failure rethrown, so the
                // record still points at the old file, which is left where it was.
                val saved = runCatching { artifacts.save(kept) }.getOrElse {
                    // The record could not be saved: remove the new file again and pass the
                    // failure on.
                    runCatching { store.remove(now) }
                    throw it
                }
                // The old file goes only after the record points at the new one; failing to remove
                // it leaves an orphan in storage but the replacement still stands.
                runCatching { store.remove(gone) }.onFailure {
                    log.warn("Artifact {} took a new file but its old one at {} was not removed", id, gone, it)
                }
                Replacing.Replaced(saved, was)
            }
        }
    }

    private fun file(workspaceId: Long, savedBy: String, name: String, description: String, max: Long, bytes: () -> ByteArray?): Saving {
        val vetted = vet(name, description, max, bytes)
        return when (vetted) {
            is Vetting.Refused -> Saving.Refused(vetted.reason)
            is Vetting.Vetted -> {
                // Counted only after the file is vetted, so a bad file is refused for its own
                // reason even in a full workspace; a replacement is never counted, as it adds no
                // artifact.
                if (artifacts.countByWorkspaceId(workspaceId) >= SavedArtifacts.MOST_PER_WORKSPACE) {
                    return Saving.Refused(
                        "This workspace already holds $MOST_PER_WORKSPACE saved artifacts, which is as many as it may. " +
                            "Somebody has to delete some on the Artifacts page before anything else can be saved.",
                    )
                }
                val location = try {
                    store.put(workspaceId, vetted.name, vetted.bytes)
                } catch (e: Throwable) {
                    log.warn("Could not file an artifact called {} for workspace {}", vetted.name, workspaceId, e)
                    null
                } ?: return Saving.Refused("The file could not be stored. Somebody should look at the server's log.")
                // Unlike a replacement, a failed record save here does not remove the stored file.
                val saved = artifacts.save(
                    SavedArtifact(
                        workspaceId = workspaceId,
                        name = vetted.name,
                        description = vetted.description,
                        contentType = typeOf(vetted.name),
                        sizeBytes = vetted.bytes.size,
                        location = location,
                        savedBy = savedBy,
                    ),
                )
                Saving.Saved(saved)
            }
        }
    }

    /**
     * One check, whether the file is new or replacing one: attachments must be on; the name is
     * trimmed, must be given, short enough and never a path; the description must be given and
     * short enough; and the bytes must decode, be non-empty and fit within [max].
     */
    private fun vet(name: String, description: String, max: Long, bytes: () -> ByteArray?): Vetting {
        // Checked again on every save, not just when offered, because the setting can change
        // between offering and saving.
        if (!settings.attachmentsEnabled()) return Vetting.Refused(
            "A saved artifact is kept as an attachment, and attachments are turned off for this installation.",
        )

        // The trimmed name is what is stored and what decides the type, so " a.svg " is filed as
        // "a.svg".
        val gave = name.trim()
        if (gave.isEmpty()) return Vetting.Refused("Give the file a name, extension and all: save_artifact takes one.")
        if (gave.length > MOST_NAME) return Vetting.Refused("That name is too long; name the file in under $MOST_NAME characters.")
        // Refusing separators keeps the name from reaching outside the workspace's place in
        // storage.
        if (gave.any { it in FORBIDDEN }) return Vetting.Refused("A file name cannot contain a path: give just the name, like diagram.svg.")

        val said = description.trim()
        if (said.isEmpty()) return Vetting.Refused(
            "Say what the file is: save_artifact takes a description, which is how anybody finds it again.",
        )
        if (said.length > MOST_DESCRIPTION) return Vetting.Refused(
            "That description is too long; say it in under $MOST_DESCRIPTION characters.",
        )

        // The bytes are produced only after the name and description pass, so bad text is never
        // decoded needlessly; null here always means the base64 did not decode.
        val content = bytes() ?: return Vetting.Refused(
            "That is not valid base64. Send the file as text, or as base64 with base64 set.",
        )
        if (content.isEmpty()) return Vetting.Refused("There is nothing to save: the file is empty.")
        // For example, with a 10 MB limit, max is 10485760 and a 12 MB file is reported as 12288KB
        // against 10240KB.
        if (content.size > max) return Vetting.Refused(
            "That file is ${content.size / 1024}KB, and ${max / 1024}KB is as large as a saved artifact may be.",
        )

        return Vetting.Vetted(gave, said, content)
    }

    private sealed interface Vetting {
        class Refused(val reason: String) : Vetting
        class Vetted(val name: String, val description: String, val bytes: ByteArray) : Vetting
    }

    /**
     * What a file is, from the extension of the name it was saved under.
     * Unknown extensions are application/octet-stream.
     */
    private fun typeOf(name: String): String =
        TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /**
     * The number in a name such as SAVED-19 or 19, also at the end of a path or link; null for
     * anything else.
     */
    fun numberOf(named: String): Long? =
        SAVED_KEY.matchEntire(named.trim().substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/'))
            ?.let { it.groupValues[1].toLongOrNull() }

    sealed interface Saving {
        /** Filed and recorded. */
        data class Saved(val artifact: SavedArtifact) : Saving

        /** Refused, with the reason to give the caller. */
        data class Refused(val reason: String) : Saving
    }

    sealed interface Replacing {
        /** Filed over an existing artifact; [was] is the name it had before. */
        data class Replaced(val artifact: SavedArtifact, val was: String) : Replacing

        /** The workspace has no artifact with that number. */
        data class Missing(val reason: String) : Replacing

        /** Refused, with the reason to give the caller. */
        data class Refused(val reason: String) : Replacing
    }

    private companion object {
        /** How many saved artifacts one workspace may hold before somebody has to delete some. */
        const val MOST_PER_WORKSPACE = 500L
        /**
         * Limits are in characters after trimming, not in bytes.
         */
        const val MOST_NAME = 120
        const val MOST_DESCRIPTION = 500

        /** Characters a file name may not contain: path separators and NUL. */
        val FORBIDDEN = setOf('/', '\\', '\u0000')

        /** Content types by extension. */
        val TYPES = mapOf(
            "svg" to "image/svg+xml",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "pdf" to "application/pdf",
            "json" to "application/json",
            "csv" to "text/csv",
            "md" to "text/markdown",
            "txt" to "text/plain",
            "html" to "text/html",
            "xml" to "application/xml",
            "yaml" to "application/yaml",
            "yml" to "application/yaml",
            "mid" to "audio/midi",
            "midi" to "audio/midi",
            "mp3" to "audio/mpeg",
            "flac" to "audio/flac",
            "wav" to "audio/wav",
        )

        /**
         * The whole string must match, so "SAVED-19a" or "X19" gives no number.
         */
        val SAVED_KEY = Regex("""(?:SAVED-)?(\d+)""")
    }
}

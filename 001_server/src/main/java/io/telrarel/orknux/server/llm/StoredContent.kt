package io.telrarel.orknux.server.llm

import io.telrarel.orknux.workflow.script.StoredKind
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Path

/**
 * Stored content: its kind, size, optional file and identity, and a way to
 * open it.
 *
 * [path] is the file to read and is absent for bytes held in memory.
 */
class StoredContent(
    /** The declared kind, if any. */
    val kind: StoredKind?,
    val size: Long,
    val path: Path?,
    /** What two inputs can be told apart by, if known. */
    val identity: String?,
    private val opener: () -> InputStream,
) {
    /**
     * Each call runs the opener again and returns a fresh stream, which the caller must close.
     */
    fun open(): InputStream = opener()

    /**
     * The stream is closed once it has been read, even if reading fails; large files are read
     * wholly into memory.
     */
    fun bytes(): ByteArray = open().use { it.readAllBytes() }

    /**
     * In-memory content can be opened any number of times, since each stream reads the same array
     * from its start.
     */
    companion object {
        /** Wraps bytes already in memory; they have no path and no identity. */
        fun of(bytes: ByteArray, kind: StoredKind?): StoredContent =
            StoredContent(kind, bytes.size.toLong(), null, null) { ByteArrayInputStream(bytes) }
    }
}

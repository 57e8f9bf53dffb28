package io.telrarel.orknux.server.plugin

import java.io.InputStream
import java.nio.file.Path
import java.security.MessageDigest
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessRead
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.io.RandomAccessReadBufferedFile
import org.apache.pdfbox.pdmodel.PDDocument

/**
 * A byte source for a PDF.
 *
 * The source exposes metadata ([size], [identity], [inMemory]) and loads on demand ([load] parses the
 * bytes into a [PDDocument]), so a large file does not have to be held in memory as a whole.
 */
class PdfSource private constructor(
    /** The PDF size in bytes. */
    val size: Long,
    /** Whether the bytes are already in memory (cheap to load); otherwise they arrive only on demand. */
    val inMemory: Boolean,
    private val identity: String?,
    private val bytes: ByteArray?,
    private val opener: () -> RandomAccessRead,
) {
    /**
     * Loads the PDF as a [PDDocument]. For in-memory bytes it parses from a buffer over them; for a file
     * or an InputStream it goes through a random-access reader. The caller closes the result.
     */
    fun load(): PDDocument {
        // Each call opens a fresh reader, so load may be called more than once; for a stream
        // source this invokes open() again every time.
        val read = opener()
        try {
            // On success the reader is not closed here, because the returned document still reads
            // from it; only a failed parse releases it in this method.
            return Loader.loadPDF(read)
        } catch (loadError: Throwable) {
            // runCatching keeps a failure while closing from replacing the parse error that is
            // rethrown below.
            runCatching { read.close() }
            throw loadError
        }
    }

    /** A stable identity of the PDF source: the given one, or the hex SHA-256 of the in-memory bytes. */
    fun identity(): String =
        identity ?: MessageDigest.getInstance("SHA-256").digest(requireNotNull(bytes))
            .joinToString("") { "%02x".format(it) }

    /**
     * Only the in-memory factory leaves identity null, so identity() hashes bytes exactly when
     * they are present and requireNotNull cannot fail.
     */
    companion object {
        /** From memory — the bytes are already resident. */
        fun of(bytes: ByteArray): PdfSource =
            PdfSource(bytes.size.toLong(), inMemory = true, identity = null, bytes = bytes) { RandomAccessReadBuffer(bytes) }

        /** From a file on disk, randomly accessed without loading it whole. */
        fun of(file: Path, size: Long, identity: String): PdfSource =
            PdfSource(size, inMemory = false, identity = identity, bytes = null) { RandomAccessReadBufferedFile(file.toFile()) }

        /** From a stream opened on demand; the stream is read into a buffer and closed. */
        fun of(size: Long, identity: String, open: () -> InputStream): PdfSource =
            PdfSource(size, inMemory = false, identity = identity, bytes = null) { open().use { RandomAccessReadBuffer(it) } }
    }
}

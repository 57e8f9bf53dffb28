package io.telrarel.orknux.server.box

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream

/** Reading an archive a tin sends out of a box. */
object BoxArchives {
    /** The bytes of this stream; throws [BoxArchiveTooLargeException] when there are more than [most]. */
    fun readAtMost(input: InputStream, most: Long): ByteArray {
        // Throws without draining, so reading stops at the first write that would pass the limit.
        val held = AtMost(most)
        input.transferTo(held)
        return held.toByteArray()
    }

    /** Whether these bytes are a zip, by what a zip begins with. */
    fun isZip(bytes: ByteArray): Boolean =
        bytes.size >= 4 &&
            bytes[0] == 'P'.code.toByte() &&
            bytes[1] == 'K'.code.toByte() &&
            (
                (bytes[2] == 3.toByte() && bytes[3] == 4.toByte()) ||
                    (bytes[2] == 5.toByte() && bytes[3] == 6.toByte())
            )

    /**
     * These zip bytes as the equivalent tar bytes.
     *
     * Long names and large sizes are written as POSIX extensions.
     */
    fun zipToTar(bytes: ByteArray): ByteArray {
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(tar).use { writer ->
            writer.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            writer.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)

            ZipArchiveInputStream(ByteArrayInputStream(bytes)).use { reader ->
                while (true) {
                    val entry = reader.nextEntry ?: break
                    // Entries that would escape the directory they are unpacked into are refused.
                    val name = entry.name.replace('\\', '/')
                    // Backslashes were turned into slashes first, so "a\..\b" is caught as well as
                    // "a/../b".
                    require(!name.startsWith("/") && name.split("/").none { part -> part == ".." }) {
                        "The zip holds ${entry.name}, which would land outside the directory it is unpacked into"
                    }
                    // Only the permission bits; 0 when the zip kept none, and then the tar default is left.
                    val permissions = entry.unixMode and 0xFFFF and 0xFFF
                    if (entry.isDirectory) {
                        val folder = TarArchiveEntry(if (name.endsWith("/")) name else "$name/")
                        // 0x4000 is the directory type bit, so 0755 becomes 040755.
                        if (permissions != 0) folder.mode = 0x4000 or permissions
                        writer.putArchiveEntry(folder)
                    } else {
                        // The whole entry is read first because a tar header must give its size
                        // before the content.
                        val content = reader.readAllBytes()
                        val file = TarArchiveEntry(name)
                        file.size = content.size.toLong()
                        // 0x8000 is the regular file type bit, so 0644 becomes 0100644.
                        if (permissions != 0) file.mode = 0x8000 or permissions
                        writer.putArchiveEntry(file)
                        writer.write(content)
                    }
                    // Each entry is closed before the next, so a file entry is padded to its full
                    // block.
                    writer.closeArchiveEntry()
                }
            }
        }
        return tar.toByteArray()
    }

    /** Keeps what is written to it up to a number of bytes, and throws past it.
     * [drain] discards what comes past the limit instead of throwing. */
    class AtMost(private val most: Long, private val drain: Boolean = false) : OutputStream() {
        private val held = ByteArrayOutputStream()
        var exceeded = false
            private set

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Once over the limit every later write throws, or is dropped when draining.
            if (exceeded) {
                if (!drain) throw BoxArchiveTooLargeException(most)
                return
            }
            // A single write that crosses the limit is refused whole; with most = 10, 8 bytes held
            // and 4 more exceeds it.
            if (held.size().toLong() + len > most) {
                // Past the limit nothing is held any more.
                exceeded = true
                // Bytes held so far are dropped, so toByteArray is empty after an overflow.
                held.reset()
                if (!drain) throw BoxArchiveTooLargeException(most)
            } else {
                held.write(b, off, len)
            }
        }

        fun toByteArray(): ByteArray = held.toByteArray()
    }
}

package io.telrarel.orknux.server.design

import java.nio.file.Files
import java.nio.file.Path

/**
 * The limits a film is rendered under: the time it may take and the size it may reach. Both are
 * checked while the file is being written.
 */
class ExportLimits(
    private val seconds: Int,
    private val megabytes: Int,
    private val out: Path,
    // A nanosecond time source.
    private val clock: () -> Long = System::nanoTime,
) {

    /**
     * Multiplied as Long, so 3 seconds is 3_000_000_000 without Int overflow.
     */
    private val deadline = clock() + seconds * 1_000_000_000L
    private var frames = 0

    /**
     * Throws once the time is up or the file has grown past its size. The size is read every
     * [SIZE_EVERY] frames, or every time when [alwaysSize] is set.
     */
    fun check(alwaysSize: Boolean = false) {
        // Compared by difference, which stays right if nanoTime wraps.
        if (clock() - deadline > 0) throw DesignVideoExportTimedOutException(seconds)

        if (!alwaysSize) {
            // Only frame checks are counted; a forced size check leaves the count alone.
            frames++
            if (frames % SIZE_EVERY != 0) return
        }
        // A file that cannot be read yet counts as empty rather than failing the export.
        val size = runCatching { Files.size(out) }.getOrDefault(0L)
        // 10 megabytes allows 10 * 1048576 = 10485760 bytes.
        if (size > megabytes * 1024L * 1024L) throw DesignVideoExportTooLargeException(megabytes)
    }

    private companion object {
        // How many frames pass between two reads of the file's size.
        const val SIZE_EVERY = 16
    }
}

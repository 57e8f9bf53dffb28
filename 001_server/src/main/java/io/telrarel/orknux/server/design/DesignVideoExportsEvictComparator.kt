/*
 * Sorts export paths so that the oldest files come last.
 */
package io.telrarel.orknux.server.design

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

// Newest first, by last modification time.
internal class DesignVideoExportsEvictComparator : Comparator<Path> {
    /**
     * Swapping a and b reverses ascending order, and a missing file makes the lookup throw.
     */
    override fun compare(a: Path, b: Path): Int =
        Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a))
}

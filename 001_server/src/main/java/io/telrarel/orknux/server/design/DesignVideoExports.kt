package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.PictureFilenames
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import org.springframework.stereotype.Component

/**
 * A finished video converted for download (MP4 and MKV as H.264, GIF through one palette) under
 * the time and size `video.export.seconds` and `video.export.max.mb` allow. The newest
 * `video.export.kept` exports stay in the temporary directory, so a video asked for again in the
 * same format is not converted twice.
 */
@Component
class DesignVideoExports(
    private val store: AttachmentStore,
    private val tuning: Tuning,
) {
    data class Exported(val file: Path, val filename: String, val contentType: String, val sizeBytes: Long)

    /**
     * The folder is made on the first export rather than at construction; createDirectories does
     * nothing when it already exists.
     */
    private val folder: Path by lazy { Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "orknux-video-exports")) }

    /** [video] in [format], converted now or kept from before. */
    @Synchronized
    fun export(video: DesignVideo, format: DesignVideoExportFormat): Exported {
        val id = requireNotNull(video.id)
        // There is one file per video and format, so asking again finds the earlier conversion.
        // forget builds the same names to delete them.
        val target = folder.resolve("video-$id.${format.extension}")
        if (!Files.exists(target)) converted(video, format, target)
        // A kept file gets a fresh modification time too, so each hand-out counts as a new use.
        Files.setLastModifiedTime(target, FileTime.fromMillis(System.currentTimeMillis()))
        // Eviction runs after the target exists and leaves the target out, so the file being
        // returned is never deleted.
        evict(target)
        // The name is built as a PNG picture's name, then everything after its last dot is swapped
        // for the format's extension.
        val filename = PictureFilenames.of(video.name, "image/png").substringBeforeLast('.') + "." + format.extension
        return Exported(target, filename, format.contentType, Files.size(target))
    }

    /** Drops the exports kept of the video [videoId]. */
    @Synchronized
    fun forget(videoId: Long) {
        DesignVideoExportFormat.entries.forEach { Files.deleteIfExists(folder.resolve("video-$videoId.${it.extension}")) }
    }

    private fun converted(video: DesignVideo, format: DesignVideoExportFormat, target: Path) {
        // Work files start with "source-" and "part-", not "video-", so evict never deletes a
        // conversion in progress. They also sit in the target's folder, so the move below stays
        // within one directory.
        val source = Files.createTempFile(folder, "source-", ".video")
        val part = Files.createTempFile(folder, "part-", ".${format.extension}")
        try {
            store.open(requireNotNull(video.location)).use { Files.copy(it, source, StandardCopyOption.REPLACE_EXISTING) }
            val limits = ExportLimits(tuning[Tunable.VIDEO_EXPORT_SECONDS], tuning[Tunable.VIDEO_EXPORT_MAX_MB], part)
            try {
                when (format) {
                    DesignVideoExportFormat.GIF -> VideoFrames.toGif(
                        source, part, tuning[Tunable.VIDEO_EXPORT_GIF_FPS], tuning[Tunable.VIDEO_EXPORT_GIF_WIDTH], { limits.check() },
                    )
                    DesignVideoExportFormat.MP4, DesignVideoExportFormat.MKV ->
                        VideoFrames.transcode(source, part, format.container) { limits.check() }
                }
            } catch (refused: DesignVideoExportTimedOutException) {
                throw refused
            } catch (refused: DesignVideoExportTooLargeException) {
                throw refused
            } catch (failure: Exception) {
                throw DesignVideoExportFailedException(format.extension, failure.message ?: failure.javaClass.simpleName)
            }
            // The finished file is checked once more, size included, before it becomes the kept
            // export.
            limits.check(alwaysSize = true)
            // The target appears only after every check passes. After a failure there is no
            // target, and the next call converts again.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Both work files are removed on every outcome. After the move, part no longer exists
            // and this delete does nothing.
            Files.deleteIfExists(source)
            Files.deleteIfExists(part)
        }
    }

    /** Keeps the newest `video.export.kept` exports besides [current], which is being handed out. */
    private fun evict(current: Path) {
        val kept = tuning[Tunable.VIDEO_EXPORT_KEPT]
        val exports = Files.list(folder).use { listed -> listed.filter { it.fileName.toString().startsWith("video-") && it != current }.toList() }
        // If sorting throws, the listing order is used. current counts as one of the kept, so kept
        // 3 leaves it plus two others, and kept 0 or less still leaves current.
        runCatching { exports.sortedWith(DesignVideoExportsEvictComparator()) }.getOrDefault(exports)
            .drop(maxOf(kept - 1, 0))
            .forEach { runCatching { Files.deleteIfExists(it) } }
    }
}

package io.telrarel.orknux.server.attachment

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.springframework.stereotype.Component

/**
 * Keeps attachment bytes as files in the folder `orknux.attachments.location`
 * ([AttachmentStorage.FILESYSTEM], the only storage), one folder per workspace. A location is the
 * file's path below that folder, "workspace/random name", so two uploads
 * called alike never meet.
 */
@Component
class FileSystemAttachmentStore(properties: AttachmentProperties) : AttachmentStore {
    /**
     * Absolute and normalized once, so a relative configured folder resolves the same way for
     * every location.
     */
    private val root: Path = Path.of(properties.location).toAbsolutePath().normalize()

    override fun put(workspaceId: Long, filename: String, bytes: ByteArray): String {
        val location = newLocation(workspaceId)
        val path = root.resolve(location)
        // The workspace's folder is made on its first upload; an existing one is left as it is.
        Files.createDirectories(path.parent)
        Files.write(path, bytes)
        return location
    }

    override fun open(location: String): InputStream = Files.newInputStream(root.resolve(location))

    override fun pathOf(location: String): Path = root.resolve(location)

    override fun exists(location: String): Boolean = Files.isRegularFile(root.resolve(location))

    override fun remove(location: String) {
        // A location whose file is already gone is not an error.
        Files.deleteIfExists(root.resolve(location))
    }

    override fun move(location: String, workspaceId: Long): String {
        // Keeps the random name and swaps only the workspace folder: "3/abc" moved to workspace 7
        // becomes "7/abc".
        val moved = "$workspaceId/${location.substringAfterLast('/')}"
        val target = root.resolve(moved)
        Files.createDirectories(target.parent)
        // A file already at the target is overwritten.
        Files.move(root.resolve(location), target, StandardCopyOption.REPLACE_EXISTING)
        return moved
    }

    // The filename is not part of the location; the row keeps it.
    private fun newLocation(workspaceId: Long): String = "$workspaceId/${UUID.randomUUID()}"
}

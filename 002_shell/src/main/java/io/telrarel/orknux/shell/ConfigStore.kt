package io.telrarel.orknux.shell

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

/**
 * Reads and writes [Config].
 *
 * The file is written whole, to a sibling first and then moved into place, so a concurrent save
 * can leave a stale config behind but never a torn one.
 */
class ConfigStore(val path: Path) {

    fun exists(): Boolean = Files.exists(path)

    /**
     * A missing or blank file is not an error: both mean the defaults.
     */
    fun load(): Config {
        // The existence check and the read are separate, so a file removed in between surfaces as
        // an exception from readString.
        if (!Files.exists(path)) return Config()
        val text = Files.readString(path)
        if (text.isBlank()) return Config()
        return Config.fromJson(Json.parse(text))
    }

    @Synchronized
    fun save(config: Config) {
        path.parent?.let { Files.createDirectories(it) }

        // The temporary file sits beside the target so the move stays on one file system, which an
        // atomic move needs.
        val temporary = path.resolveSibling("${path.fileName}.tmp")
        // A leftover from an interrupted save would make createFile fail, so it is removed first.
        Files.deleteIfExists(temporary)

        if (posix()) {
            // Created owner-only rather than tightened afterwards, so the token is never readable
            // by others in between.
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(ownerOnly()))
        } else {
            Files.createFile(temporary)
        }

        Files.writeString(temporary, Json.pretty(config.toJson()) + "\n")
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

        // Tightened again on the final file as well, not only on the temporary one.
        if (posix()) Files.setPosixFilePermissions(path, ownerOnly())
    }

    /**
     * Read-modify-write as one step, holding the lock across the read.
     */
    @Synchronized
    fun update(change: (Config) -> Config): Config {
        // Both methods lock the same instance, so the nested save call re-enters the lock rather
        // than blocking.
        val next = change(load())
        save(next)
        return next
    }

    /**
     * Any failure while asking the file system counts as non-POSIX, so permissions are then left
     * at their defaults.
     */
    private fun posix(): Boolean = runCatching {
        path.fileSystem.supportedFileAttributeViews().contains("posix")
    }.getOrDefault(false)

    private fun ownerOnly(): Set<PosixFilePermission> =
        PosixFilePermissions.fromString("rw-------")
}

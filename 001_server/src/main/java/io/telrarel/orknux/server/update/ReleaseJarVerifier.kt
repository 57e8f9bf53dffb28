package io.telrarel.orknux.server.update

import java.nio.file.Path
import java.util.Properties
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Reads what a server release jar says of itself before it is stored: the version it was built as (its
 * `orknux.version` setting) and the schema its migrations reach, refusing a jar that is none of ours or
 * too old to update from.
 */
internal object ReleaseJarVerifier {

    /** The first release that could update itself in place. */
    private const val FIRST_UPDATABLE = "0.9.9.8"

    private const val CLASSES = "BOOT-INF/classes/"
    /**
     * Matches a packaged SQLite migration; BOOT-INF/classes/db/migration/sqlite/V12__add.sql gives
     * 12.
     */
    private val MIGRATION = Regex("^${CLASSES}db/migration/sqlite/V(\\d+)__[^/]+\\.sql$")

    /** The jar at [jar] as a release, or a [ReleaseJarRefusedException] saying why it can't be one. */
    fun verify(jar: Path): VerifiedReleaseJar {
        // Only a file that is not a zip is refused here; other I/O errors propagate.
        val zip = try {
            ZipFile(jar.toFile())
        } catch (_: ZipException) {
            throw ReleaseJarRefusedException("it is not a jar")
        }
        zip.use {
            val settings = zip.getEntry("${CLASSES}application.properties")
                ?.let { entry -> Properties().apply { zip.getInputStream(entry).use { load(it) } } }
            val version = settings?.getProperty("orknux.version")?.trim()
            if (version.isNullOrEmpty() || !version.first().isDigit()) {
                throw ReleaseJarRefusedException("it carries no Orknux server version")
            }
            if (predatesUpdates(version)) throw ReleaseJarRefusedException("version $version predates in-place updates ($FIRST_UPDATABLE)")
            val schemas = zip.entries().asSequence().mapNotNull { MIGRATION.find(it.name)?.groupValues?.get(1)?.toInt() }.toList()
            if (schemas.isEmpty()) throw ReleaseJarRefusedException("it carries no database migrations")
            // With migrations V1 to V40 this passes 40, then 1.
            return VerifiedReleaseJar(version, schemas.max(), schemas.min())
        }
    }

    /** Whether [version] is older than the first release that updates in place. */
    fun predatesUpdates(version: String): Boolean = compare(version, FIRST_UPDATABLE) < 0

    /** Compares dotted versions part by part, numbers as numbers; a missing part counts as 0. */
    fun compare(a: String, b: String): Int {
        // Splits on dots and hyphens, so 1.2-rc1 gives 1, 2 and rc1.
        val left = a.split('.', '-')
        val right = b.split('.', '-')
        for (i in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrElse(i) { "0" }
            val y = right.getOrElse(i) { "0" }
            val order = when {
                // Numbers compare as numbers, so 0.9.10 is newer than 0.9.9.8. A number against
                // text compares as strings, and 1.0 equals 1.
                x.toIntOrNull() != null && y.toIntOrNull() != null -> x.toInt().compareTo(y.toInt())
                else -> x.compareTo(y)
            }
            if (order != 0) return order
        }
        return 0
    }
}

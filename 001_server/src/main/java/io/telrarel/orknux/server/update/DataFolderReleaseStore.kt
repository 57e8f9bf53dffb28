package io.telrarel.orknux.server.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.ResultSet
import java.time.Instant
import org.springframework.beans.factory.annotation.Value
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

/**
 * The release ledger: one `server_release` row a stored release, its jar a file in `$ORKNUX_DATA/releases`.
 */
@Component
class DataFolderReleaseStore(
    private val jdbc: JdbcTemplate,
    @Value("\${ORKNUX_DATA:./data}") data: String,
) : ReleaseStore {

    /** A ledger row with what the views show besides the launchable part. */
    data class StoredRelease(
        val release: LaunchableRelease,
        val source: ServerReleaseSource,
        val sourceUrl: String?,
        val size: Long,
        val schemaFloor: Int,
        val storedAt: String,
        val storedBy: String,
        val heldBack: String?,
    )

    /**
     * Resolved once at construction, so a relative ORKNUX_DATA is taken against the working
     * directory at startup.
     */
    private val folder: Path = Path.of(data, "releases").toAbsolutePath().normalize()

    /** Where a download is written before it is checked. */
    fun partial(name: String): Path = Files.createDirectories(folder).resolve("$name.part")

    /**
     * The file name comes from the version alone, so one version has exactly one jar path.
     */
    private fun jarOf(version: String): Path = folder.resolve("orknux-server-$version.jar")

    /** Keeps the checked jar at [jar] as release [verified], moving the file into the releases folder; its id. */
    internal fun store(jar: Path, verified: VerifiedReleaseJar, source: ServerReleaseSource, sourceUrl: String?, sha256: String, by: String): Long {
        val size = Files.size(jar)
        /**
         * REPLACE_EXISTING overwrites any jar already kept under this version's name.
         */
        Files.move(jar, jarOf(verified.version), StandardCopyOption.REPLACE_EXISTING)
        /**
         * A new row starts STORED with no boot attempts and not booted, so storing never makes a
         * release active.
         */
        jdbc.update(
            "insert into server_release (version, source, source_url, size, sha256, schema_version, schema_floor, stored_at, stored_by, state, boot_attempts, booted) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)",
            verified.version, source.name, sourceUrl, size, sha256, verified.schemaVersion, verified.schemaFloor, Instant.now().toString(), by, ServerReleaseState.STORED.name,
        )
        /**
         * The insert gives back no id, so it is read back by version; this relies on one row per
         * version.
         */
        return byVersion(verified.version)!!.id
    }

    fun all(): List<StoredRelease> = jdbc.query("select * from server_release order by id desc") { rs, _ -> stored(rs) }

    /**
     * wasNull after getLong turns a null fallback_id into null rather than 0.
     */
    private fun stored(rs: ResultSet) = StoredRelease(
        LaunchableRelease(
            id = rs.getLong("id"),
            version = rs.getString("version"),
            sha256 = rs.getString("sha256"),
            state = ServerReleaseState.valueOf(rs.getString("state")),
            bootAttempts = rs.getInt("boot_attempts"),
            fallbackId = rs.getLong("fallback_id").takeUnless { rs.wasNull() },
            imageVersion = rs.getString("image_version"),
            schemaVersion = rs.getInt("schema_version"),
            booted = rs.getBoolean("booted"),
            failure = rs.getString("failure"),
        ),
        ServerReleaseSource.valueOf(rs.getString("source")),
        rs.getString("source_url"),
        rs.getLong("size"),
        rs.getInt("schema_floor"),
        rs.getString("stored_at"),
        rs.getString("stored_by"),
        rs.getString("held_back"),
    )

    /**
     * [where] is put into the SQL as text; the callers here pass only fixed column names. When
     * several rows match, the first one returned wins.
     */
    private fun one(where: String, value: Any): LaunchableRelease? =
        jdbc.query("select * from server_release where $where = ?", { rs, _ -> stored(rs).release }, value).firstOrNull()

    override fun current(): LaunchableRelease? = one("state", ServerReleaseState.ACTIVE.name)

    override fun row(id: Long): LaunchableRelease? = one("id", id)

    override fun byVersion(version: String): LaunchableRelease? = one("version", version)

    /**
     * The highest successful Flyway migration; 0 when the query fails or finds none.
     */
    override fun schemaFloor(): Int = runCatching {
        jdbc.queryForObject("select max(cast(version as integer)) from flyway_schema_history where success = 1", Int::class.java)
    }.getOrNull() ?: 0

    override fun bootAttemptsAllowed(): Int = BOOT_ATTEMPTS

    override fun countAttempt(id: Long) {
        jdbc.update("update server_release set boot_attempts = boot_attempts + 1 where id = ?", id)
    }

    override fun fail(id: Long, why: String) {
        jdbc.update("update server_release set state = ?, failure = ? where id = ?", ServerReleaseState.FAILED.name, why, id)
    }

    override fun holdBack(id: Long, why: String?) {
        jdbc.update("update server_release set held_back = ? where id = ?", why, id)
    }

    /**
     * Back to STORED with no failure and a fresh boot count, so it may be tried again.
     */
    override fun restore(id: Long) {
        jdbc.update("update server_release set state = ?, failure = null, boot_attempts = 0 where id = ?", ServerReleaseState.STORED.name, id)
    }

    /**
     * A FAILED release keeps its state; only another state goes back to STORED.
     */
    override fun deactivate(id: Long) {
        jdbc.update("update server_release set state = ? where id = ? and state <> ?", ServerReleaseState.STORED.name, id, ServerReleaseState.FAILED.name)
    }

    /**
     * Copies rather than moves, so the stored jar stays in the releases folder.
     */
    override fun writeJar(id: Long, to: Path) {
        val release = row(id) ?: throw ServerReleaseNotFoundException(id)
        Files.copy(jarOf(release.version), to, StandardCopyOption.REPLACE_EXISTING)
    }

    private companion object {
        const val BOOT_ATTEMPTS = 3
    }
}

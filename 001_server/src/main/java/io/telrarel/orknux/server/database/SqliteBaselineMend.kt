/*
 * Before Flyway validates an SQLite database, this callback checks whether V1 is applied, V40 is
 * not, and workspace already has the thinking column. If so, it copies that column and
 * execution_step.agent_said into instance maps, drops both columns and rewrites V1's stored
 * checksum from the bundled baseline file. After migration, the same instance writes the held
 * values back by id and clears the maps. The two events must reach one instance in that order,
 * because the maps are the only state carried between them; connections that are not SQLite are
 * ignored.
 */
package io.telrarel.orknux.server.database

import java.sql.Connection
import java.util.zip.CRC32
import org.flywaydb.core.api.callback.Callback
import org.flywaydb.core.api.callback.Context
import org.flywaydb.core.api.callback.Event
import org.flywaydb.core.api.callback.Event.AFTER_MIGRATE
import org.flywaydb.core.api.callback.Event.BEFORE_VALIDATE
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Component

/**
 * Flyway callback for SQLite databases made by 1.0.4, whose edited baseline already
 * held two columns a 1.0.3 database did not have.
 *
 * Before validation it keeps the values of those columns, drops them and sets V1's
 * checksum to the one of the current baseline file, so the database looks like an
 * upgrade from 1.0.3. After migration it writes the kept values back.
 */
@Component
class SqliteBaselineMend : Callback {

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Held from mend until restore, keyed by workspace id; mend stores only non-null values,
     * although the type allows null.
     */
    private var thinking: Map<Long, Boolean?> = emptyMap()
    private var said: Map<Long, String> = emptyMap()

    override fun supports(event: Event, context: Context?): Boolean =
        event == BEFORE_VALIDATE || event == AFTER_MIGRATE

    override fun canHandleInTransaction(event: Event, context: Context?): Boolean = true

    override fun getCallbackName(): String = "SqliteBaselineMend"

    override fun handle(event: Event, context: Context) {
        val db = context.connection
        if (!db.metaData.databaseProductName.contains("SQLite", ignoreCase = true)) return

        when (event) {
            BEFORE_VALIDATE -> if (madeBy104(db)) mend(db)
            AFTER_MIGRATE -> restore(db)
            else -> {}
        }
    }

    /**
     * Once V40 is recorded as successful this returns false, so the mend does not run again on
     * later starts.
     */
    private fun madeBy104(db: Connection): Boolean =
        hasTable(db, "flyway_schema_history") &&
            applied(db, "1") && !applied(db, "40") &&
            hasColumn(db, "workspace", "voice_barge_in_thinking")

    private fun hasTable(db: Connection, table: String): Boolean =
        db.prepareStatement("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?").use { query ->
            query.setString(1, table)
            query.executeQuery().use { it.next() }
        }

    private fun mend(db: Connection) {
        db.createStatement().use { sql ->
            val thinkingMap = mutableMapOf<Long, Boolean?>()
            sql.executeQuery("SELECT id, voice_barge_in_thinking FROM workspace").use { rows ->
                while (rows.next()) {
                    // Checking getObject first tells SQL NULL apart from false, since getBoolean
                    // returns false for NULL; NULL rows are not held at all.
                    val held: Boolean? = rows.getObject(2)?.let { rows.getBoolean(2) }
                    if (held != null) thinkingMap[rows.getLong(1)] = held
                }
            }
            thinking = thinkingMap

            val saidMap = mutableMapOf<Long, String>()
            // The agent_said column may be absent; then said stays empty and its drop below is
            // skipped.
            if (hasColumn(db, "execution_step", "agent_said")) {
                sql.executeQuery("SELECT id, agent_said FROM execution_step WHERE agent_said IS NOT NULL").use { rows ->
                    while (rows.next()) saidMap[rows.getLong(1)] = rows.getString(2)
                }
            }
            said = saidMap

            // Dropping comes only after both reads, because the values are gone once the columns
            // are.
            sql.execute("ALTER TABLE workspace DROP COLUMN voice_barge_in_thinking")
            if (hasColumn(db, "execution_step", "agent_said")) {
                sql.execute("ALTER TABLE execution_step DROP COLUMN agent_said")
            }
        }
        // Without this, validation would compare V1 against the checksum recorded earlier and fail
        // on a mismatch with the current baseline file.
        db.prepareStatement("UPDATE flyway_schema_history SET checksum = ? WHERE version = '1'").use { update ->
            update.setInt(1, checksum(BASELINE))
            update.executeUpdate()
        }
        log.warn(
            "This SQLite database was made by 1.0.4, whose baseline was edited; it is put where an upgrade from 1.0.3 is ({} workspace setting(s) and {} step text(s) kept across).",
            thinking.size,
            said.size,
        )
    }

    private fun restore(db: Connection) {
        // On an ordinary start nothing was held, so no updates run.
        if (thinking.isEmpty() && said.isEmpty()) return
        db.prepareStatement("UPDATE workspace SET voice_barge_in_thinking = ? WHERE id = ?").use { update ->
            for ((id, value) in thinking) {
                if (value == null) update.setNull(1, java.sql.Types.BOOLEAN) else update.setBoolean(1, value)
                update.setLong(2, id)
                update.executeUpdate()
            }
        }
        db.prepareStatement("UPDATE execution_step SET agent_said = ? WHERE id = ?").use { update ->
            for ((id, value) in said) {
                update.setString(1, value)
                update.setLong(2, id)
                update.executeUpdate()
            }
        }
        // Clearing keeps a later AFTER_MIGRATE on this same component from writing the old values
        // again.
        thinking = emptyMap()
        said = emptyMap()
    }

    private fun applied(db: Connection, version: String): Boolean =
        db.prepareStatement("SELECT 1 FROM flyway_schema_history WHERE version = ? AND success = 1").use { query ->
            query.setString(1, version)
            query.executeQuery().use { it.next() }
        }

    private fun hasColumn(db: Connection, table: String, column: String): Boolean =
        db.createStatement().use { sql ->
            sql.executeQuery("PRAGMA table_info($table)").use { rows ->
                generateSequence { if (rows.next()) rows.getString("name") else null }.any { it == column }
            }
        }

    companion object {
        const val BASELINE = "db/migration/sqlite/V1__baseline.sql"

        /** Flyway's baseline CRC: CRC32 over the text of every line, without line endings, BOM stripped on line 1. */
        fun checksum(resource: String): Int {
            val crc = CRC32()
            ClassPathResource(resource).inputStream.bufferedReader().useLines { lines ->
                lines.forEachIndexed { i, line ->
                    val text = if (i == 0) line.removePrefix("\ufeff") else line
                    // Line endings are dropped before hashing, so a file holding "A\r\nB" hashes
                    // the same as one holding "A\nB".
                    crc.update(text.toByteArray())
                }
            }
            // CRC32 gives an unsigned 32-bit value in a Long; toInt keeps the low 32 bits, so
            // 0xFFFFFFFF becomes -1.
            return crc.value.toInt()
        }
    }
}

package io.telrarel.orknux.server.update

import java.nio.file.Path

/** Reads and mutates the release ledger. */
interface ReleaseStore {
    /**
     * Null when the ledger has no current release, so callers must handle that case.
     */
    fun current(): LaunchableRelease?

    fun row(id: Long): LaunchableRelease?

    fun byVersion(version: String): LaunchableRelease?

    /** The highest schema version the database is known to have run migrations up to. */
    fun schemaFloor(): Int

    fun bootAttemptsAllowed(): Int

    fun countAttempt(id: Long)

    fun fail(id: Long, why: String)

    /**
     * Unlike fail, the reason here may be null.
     */
    fun holdBack(id: Long, why: String?)

    fun restore(id: Long)

    fun deactivate(id: Long)

    /** Writes the jar of the release [id] to [to]. */
    fun writeJar(id: Long, to: Path)
}

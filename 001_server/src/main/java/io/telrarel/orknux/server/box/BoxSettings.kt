package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Reads and writes the box settings as named rows of InstallationSettingRepository. A missing row
 * or an unreadable value reads back as its default, so readers never fail on a bad stored value.
 */
@Service
class BoxSettings(
    private val settings: InstallationSettingRepository,
) {
    // --- Local Box ---

    fun localEnabled(): Boolean = text(LOCAL_ENABLED)?.toBooleanStrictOrNull() ?: true

    /**
     * A blank stored location reads as null, the same as no row.
     */
    fun localLocation(): String? = text(LOCAL_LOCATION)?.takeIf { it.isNotBlank() }

    /** The default location: `orknux-box` under the JVM's temporary directory. */
    fun localLocationConfigured(): String =
        Path.of(System.getProperty("java.io.tmpdir"), "orknux-box").toString()

    // Runtime values are lowercased on save; an unknown stored value falls back to "local".
    fun localRuntime(): String = text(LOCAL_RUNTIME)?.takeIf { it in RUNTIMES } ?: "local"

    /**
     * A stored value outside 1..1000 reads as 50, so an edited row cannot raise the limit past the
     * bounds.
     */
    fun localMaxSessions(): Int = ranged(LOCAL_MAX_SESSIONS, MIN_LOCAL_BOX_SESSIONS..MAX_LOCAL_BOX_SESSIONS, DEFAULT_LOCAL_BOX_SESSIONS)

    // --- Limits ---

    /** How many ports may be published at once. */
    fun maxPorts(): Int = ranged(MAX_PORTS, MIN_BOX_PORTS..MAX_BOX_PORTS, DEFAULT_BOX_PORTS)

    /** How often, in seconds, ports are checked. */
    fun portCheckSeconds(): Int = ranged(PORT_CHECK_SECONDS, MIN_BOX_PORT_CHECK_SECONDS..MAX_BOX_PORT_CHECK_SECONDS, DEFAULT_BOX_PORT_CHECK_SECONDS)

    /** How long, in milliseconds, one port check waits. */
    fun portCheckWaitMillis(): Int = ranged(PORT_CHECK_WAIT, MIN_BOX_PORT_CHECK_WAIT..MAX_BOX_PORT_CHECK_WAIT, DEFAULT_BOX_PORT_CHECK_WAIT)

    /** How long, in seconds, a local session lives by default, and its ceiling for an explicit request. */
    fun localDefaultTtlSeconds(): Int = ranged(LOCAL_DEFAULT_TTL, MIN_LOCAL_BOX_TTL..MAX_LOCAL_BOX_TTL, DEFAULT_LOCAL_BOX_TTL)
    /**
     * Both TTL settings share the same 60..604800 bounds but differ in default. Nothing here keeps
     * the default at or below the maximum, so two separate saves can leave default above max.
     */
    fun localMaxTtlSeconds(): Int = ranged(LOCAL_MAX_TTL, MIN_LOCAL_BOX_TTL..MAX_LOCAL_BOX_TTL, DEFAULT_LOCAL_BOX_MAX_TTL)

    /** How long, in seconds, a local session may sit idle. */
    fun localIdleTimeoutSeconds(): Int = ranged(LOCAL_IDLE, MIN_LOCAL_BOX_IDLE..MAX_LOCAL_BOX_IDLE, DEFAULT_LOCAL_BOX_IDLE)

    /** How long, in seconds, to wait for a command to finish. */
    fun commandWaitSeconds(): Int = ranged(COMMAND_WAIT, MIN_BOX_COMMAND_WAIT..MAX_BOX_COMMAND_WAIT, DEFAULT_BOX_COMMAND_WAIT)

    /** The per-command wall-clock hard cap, in seconds. */
    fun commandTimeoutSeconds(): Int = ranged(COMMAND_TIMEOUT, MIN_BOX_COMMAND_TIMEOUT..MAX_BOX_COMMAND_TIMEOUT, DEFAULT_BOX_COMMAND_TIMEOUT)

    /** How much of one stream, in bytes, the box captures. */
    fun outputBytes(): Int = ranged(OUTPUT_BYTES, MIN_BOX_OUTPUT_BYTES..MAX_BOX_OUTPUT_BYTES, DEFAULT_BOX_OUTPUT_BYTES)

    /** How much of one stream, in bytes, this server keeps after a local run. */
    fun localOutputKeptBytes(): Int = ranged(LOCAL_OUTPUT_KEPT, MIN_LOCAL_BOX_OUTPUT_KEPT..MAX_LOCAL_BOX_OUTPUT_KEPT, DEFAULT_LOCAL_BOX_OUTPUT_KEPT)

    /** How much of one command's stream, in bytes, the server shows. */
    fun outputShownBytes(): Int = ranged(OUTPUT_SHOWN, MIN_BOX_OUTPUT_SHOWN..MAX_BOX_OUTPUT_SHOWN, DEFAULT_BOX_OUTPUT_SHOWN)

    /** The deadline, in seconds, for one request to the box. */
    fun requestTimeoutSeconds(): Int = ranged(REQUEST_TIMEOUT, MIN_BOX_REQUEST_TIMEOUT..MAX_BOX_REQUEST_TIMEOUT, DEFAULT_BOX_REQUEST_TIMEOUT)

    /** How many undo steps a session keeps per file. */
    fun editUndoSteps(): Int = ranged(EDIT_UNDO_STEPS, MIN_BOX_EDIT_UNDO_STEPS..MAX_BOX_EDIT_UNDO_STEPS, DEFAULT_BOX_EDIT_UNDO_STEPS)

    // --- Named sessions ---

    /** How long, in seconds, a named session may sit idle. */
    fun sessionIdleSeconds(): Int = ranged(SESSION_IDLE, MIN_BOX_SESSION_IDLE..MAX_BOX_SESSION_IDLE, DEFAULT_BOX_SESSION_IDLE)

    /**
     * Stored as "true" or "false". The reader accepts only those exact strings and reads anything
     * else as enabled.
     */
    @Transactional
    fun setLocalEnabled(enabled: Boolean, by: String) = write(LOCAL_ENABLED, enabled.toString(), by)

    /**
     * An empty or blank location deletes the row instead of storing it, so the reader falls back
     * to null.
     */
    @Transactional
    fun setLocalLocation(location: String?, by: String) {
        // Null and whitespace-only input both become empty here.
        val trimmed = location?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            // Deleting a row that is not there is a no-op, so clearing twice is harmless.
            settings.findByIdOrNull(LOCAL_LOCATION)?.let { settings.delete(it) }
        } else {
            write(LOCAL_LOCATION, trimmed, by)
        }
    }

    /**
     * Rejects unknown runtimes with LocalBoxRuntimeUnknownException and stores the lowercased
     * form, so " Docker " is saved as "docker".
     */
    @Transactional
    fun setLocalRuntime(runtime: String, by: String) {
        val candidate = runtime.trim().lowercase()
        // The exception carries the input as given, not the trimmed form.
        if (candidate !in RUNTIMES) throw LocalBoxRuntimeUnknownException(runtime)
        write(LOCAL_RUNTIME, candidate, by)
    }

    /**
     * Each setter below checks the same bounds the matching reader applies, throws before writing
     * when out of range, and stores the number as decimal text.
     */
    @Transactional
    fun setMaxPorts(count: Int, by: String) {
        // 0 is allowed, so publishing ports can be switched off.
        if (count !in MIN_BOX_PORTS..MAX_BOX_PORTS) throw BoxMaxPortsOutOfRangeException(count)
        write(MAX_PORTS, count.toString(), by)
    }

    @Transactional
    fun setPortCheckSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_BOX_PORT_CHECK_SECONDS..MAX_BOX_PORT_CHECK_SECONDS) throw BoxPortCheckOutOfRangeException(seconds)
        write(PORT_CHECK_SECONDS, seconds.toString(), by)
    }

    @Transactional
    fun setPortCheckWaitMillis(millis: Int, by: String) {
        if (millis !in MIN_BOX_PORT_CHECK_WAIT..MAX_BOX_PORT_CHECK_WAIT) throw BoxPortCheckWaitOutOfRangeException(millis)
        write(PORT_CHECK_WAIT, millis.toString(), by)
    }

    @Transactional
    fun setLocalMaxSessions(count: Int, by: String) {
        if (count !in MIN_LOCAL_BOX_SESSIONS..MAX_LOCAL_BOX_SESSIONS) throw LocalBoxMaxSessionsOutOfRangeException(count)
        write(LOCAL_MAX_SESSIONS, count.toString(), by)
    }

    @Transactional
    fun setLocalDefaultTtlSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_LOCAL_BOX_TTL..MAX_LOCAL_BOX_TTL) throw LocalBoxTtlOutOfRangeException(seconds)
        write(LOCAL_DEFAULT_TTL, seconds.toString(), by)
    }

    /**
     * Uses the same exception as the default TTL, so a caller cannot tell the two apart by type.
     */
    @Transactional
    fun setLocalMaxTtlSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_LOCAL_BOX_TTL..MAX_LOCAL_BOX_TTL) throw LocalBoxTtlOutOfRangeException(seconds)
        write(LOCAL_MAX_TTL, seconds.toString(), by)
    }

    @Transactional
    fun setLocalIdleTimeoutSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_LOCAL_BOX_IDLE..MAX_LOCAL_BOX_IDLE) throw LocalBoxIdleTimeoutOutOfRangeException(seconds)
        write(LOCAL_IDLE, seconds.toString(), by)
    }

    @Transactional
    fun setCommandWaitSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_BOX_COMMAND_WAIT..MAX_BOX_COMMAND_WAIT) throw BoxCommandWaitOutOfRangeException(seconds)
        write(COMMAND_WAIT, seconds.toString(), by)
    }

    @Transactional
    fun setCommandTimeoutSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_BOX_COMMAND_TIMEOUT..MAX_BOX_COMMAND_TIMEOUT) throw BoxCommandTimeoutOutOfRangeException(seconds)
        write(COMMAND_TIMEOUT, seconds.toString(), by)
    }

    @Transactional
    fun setOutputBytes(bytes: Int, by: String) {
        if (bytes !in MIN_BOX_OUTPUT_BYTES..MAX_BOX_OUTPUT_BYTES) throw BoxOutputBytesOutOfRangeException(bytes)
        write(OUTPUT_BYTES, bytes.toString(), by)
    }

    /**
     * 0 is allowed here, so a local run may keep no output.
     */
    @Transactional
    fun setLocalOutputKeptBytes(bytes: Int, by: String) {
        if (bytes !in MIN_LOCAL_BOX_OUTPUT_KEPT..MAX_LOCAL_BOX_OUTPUT_KEPT) throw LocalBoxOutputKeptOutOfRangeException(bytes)
        write(LOCAL_OUTPUT_KEPT, bytes.toString(), by)
    }

    @Transactional
    fun setOutputShownBytes(bytes: Int, by: String) {
        if (bytes !in MIN_BOX_OUTPUT_SHOWN..MAX_BOX_OUTPUT_SHOWN) throw BoxOutputShownOutOfRangeException(bytes)
        write(OUTPUT_SHOWN, bytes.toString(), by)
    }

    @Transactional
    fun setRequestTimeoutSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_BOX_REQUEST_TIMEOUT..MAX_BOX_REQUEST_TIMEOUT) throw BoxRequestTimeoutOutOfRangeException(seconds)
        write(REQUEST_TIMEOUT, seconds.toString(), by)
    }

    @Transactional
    fun setSessionIdleSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_BOX_SESSION_IDLE..MAX_BOX_SESSION_IDLE) throw BoxSessionIdleOutOfRangeException(seconds)
        write(SESSION_IDLE, seconds.toString(), by)
    }

    @Transactional
    fun setEditUndoSteps(steps: Int, by: String) {
        if (steps !in MIN_BOX_EDIT_UNDO_STEPS..MAX_BOX_EDIT_UNDO_STEPS) throw BoxEditUndoStepsOutOfRangeException(steps)
        write(EDIT_UNDO_STEPS, steps.toString(), by)
    }

    /**
     * The owner string the local box runs under. Generated once on first read and kept.
     */
    @Transactional
    fun localOwner(): String =
        text(LOCAL_OWNER)?.takeIf { it.isNotBlank() } ?: run {
            // The first 8 characters of a random UUID, for example "orknux-1a2b3c4d". Two
            // concurrent first reads can each generate one, and the later save wins.
            val generated = "orknux-${UUID.randomUUID().toString().take(8)}"
            // Recorded as modified by "orknux" because no user triggered it.
            write(LOCAL_OWNER, generated, "orknux")
            generated
        }

    /**
     * The value is trimmed on read, so surrounding whitespace in a row never affects parsing.
     */
    private fun text(name: String): String? = settings.findByIdOrNull(name)?.value?.trim()

    /** A stored value that is not an integer or lies outside the bounds falls back to the default. */
    private fun ranged(name: String, bounds: IntRange, default: Int): Int =
        text(name)?.toIntOrNull()?.takeIf { it in bounds } ?: default

    /**
     * Upsert by name. An existing row is updated in place, and a missing one is created with this
     * name as its id.
     */
    private fun write(name: String, value: String, by: String) {
        val row = settings.findByIdOrNull(name) ?: InstallationSetting(name)
        row.value = value
        // The server's current time and the caller name are stamped on every write, including an
        // unchanged value.
        row.lastModifiedAt = OffsetDateTime.now()
        row.lastModifiedBy = by
        settings.save(row)
    }

    /**
     * Setting names are the row ids. Renaming one orphans any stored value, and the reader falls
     * back to its default.
     */
    companion object {
        const val LOCAL_ENABLED = "tin.local.enabled"
        const val LOCAL_LOCATION = "tin.local.location"
        const val LOCAL_OWNER = "tin.local.owner"
        const val LOCAL_RUNTIME = "tin.local.runtime"
        const val LOCAL_MAX_SESSIONS = "tin.local.max.sessions"
        const val MAX_PORTS = "tin.ports.max"
        const val PORT_CHECK_SECONDS = "tin.ports.check.seconds"
        const val PORT_CHECK_WAIT = "tin.ports.check.wait.millis"
        const val LOCAL_DEFAULT_TTL = "tin.local.ttl.default.seconds"
        const val LOCAL_MAX_TTL = "tin.local.ttl.max.seconds"
        const val LOCAL_IDLE = "tin.local.idle.seconds"
        const val COMMAND_WAIT = "tin.command.wait.seconds"
        const val COMMAND_TIMEOUT = "tin.command.timeout.seconds"
        const val OUTPUT_BYTES = "tin.output.bytes"
        const val LOCAL_OUTPUT_KEPT = "tin.local.output.kept.bytes"
        const val OUTPUT_SHOWN = "tin.output.shown.bytes"
        const val REQUEST_TIMEOUT = "tin.request.timeout.seconds"
        const val EDIT_UNDO_STEPS = "tin.edit.undo.steps"
        const val SESSION_IDLE = "tin.session.idle.seconds"
        /**
         * Both entries are lowercase, which the lowercasing in setLocalRuntime relies on.
         */
        val RUNTIMES = setOf("local", "docker")
    }
}

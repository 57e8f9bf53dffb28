package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.ExecutionCounts
import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.orkbox.runtime.Sandbox
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * One session of a box: its sandbox, the commands run in it, its published ports and its event
 * log. It is `creating` while its sandbox is made, `ready` while it may be used, and `stopped`
 * or `failed` after.
 */
class Session internal constructor(
    val id: String,
    val runtime: String,
    val image: String?,
    val labels: Map<String, String>,
    val network: String,
    internal var ttlSeconds: Long,
    internal var idleTimeoutSeconds: Long,
) {
    /**
     * Fixed at construction; the expiry is counted from it.
     */
    val createdAt: OffsetDateTime = OffsetDateTime.now()

    @Volatile var lastActivityAt: OffsetDateTime = createdAt
        private set

    @Volatile var status: String = "creating"
        internal set

    @Volatile var failure: String? = null
        internal set

    /**
     * Null until the runtime has made it.
     */
    internal var sandbox: Sandbox? = null

    internal val executions = ConcurrentHashMap<String, Execution>()

    val forwards = Forwards()

    val events = EventLog()

    /**
     * Worked out on each read, so a change to ttlSeconds moves the expiry. A session with ttl 600
     * expires 600 s after createdAt.
     */
    val expiresAt: OffsetDateTime get() = createdAt.plusSeconds(ttlSeconds)

    /**
     * Only open sessions count toward the box's limit and are swept or stopped.
     */
    val open: Boolean get() = status == "creating" || status == "ready"

    /** Marks the session used now, which holds off its idle timeout. */
    fun touch() {
        lastActivityAt = OffsetDateTime.now()
    }

    fun execution(id: String): Execution =
        executions[id] ?: throw ApiException.notFound("execution_not_found", "Session ${this.id} has no execution $id")

    /** The sandbox of a session that may be used now. */
    internal fun ready(): Sandbox {
        // Status is checked first. create sets the sandbox before it marks the session ready.
        if (status != "ready") throw ApiException.conflict("session_not_ready", "Session $id is $status")
        return sandbox ?: throw ApiException.conflict("session_not_ready", "Session $id has no sandbox")
    }

    fun toDto(): SessionDto = SessionDto(
        id = id,
        status = status,
        runtime = runtime,
        image = image,
        labels = labels,
        createdAt = createdAt.toString(),
        lastActivityAt = lastActivityAt.toString(),
        expiresAt = expiresAt.toString(),
        executions = ExecutionCounts(executions.values.count { it.running }, executions.size),
        workdir = sandbox?.workdir,
        network = network,
        idleTimeoutSeconds = idleTimeoutSeconds,
        failure = failure,
    )
}

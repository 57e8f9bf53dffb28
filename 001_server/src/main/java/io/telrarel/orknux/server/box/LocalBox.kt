package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.Config
import io.telrarel.orknux.orkbox.DockerConfig
import io.telrarel.orknux.orkbox.LocalConfig
import io.telrarel.orknux.orkbox.Orkbox
import io.telrarel.orknux.orkbox.model.RuntimeInfo
import io.telrarel.orknux.orkbox.runtime.Runtime
import io.telrarel.orknux.orkbox.runtime.Sandbox
import io.telrarel.orknux.orkbox.runtime.SandboxSpec
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.DisposableBean
import org.springframework.stereotype.Component
import java.nio.file.Path
import java.time.OffsetDateTime

/**
 * The box running inside this node, as Orknux sees it.
 *
 * Configured rather than registered: its shape is read from settings on every call, and a change
 * of shape closes the running box so that the next caller starts another.
 */
@Component
class LocalBox(private val settings: BoxSettings) : DisposableBean {

    /**
     * Set and cleared together with startedAt, and only under the instance lock; a non-null value
     * means a box is open.
     */
    private var running: Pair<Shape, Orkbox>? = null

    private var startedAt: OffsetDateTime? = null

    /**
     * Whether a local box is configured at all, without starting one.
     */
    fun enabled(): Boolean = settings.localEnabled()

    /**
     * A client onto the running box, starting it first when nothing is running or what is running
     * no longer matches the configuration.
     *
     * Refuses when the box is not enabled; a failure to start is thrown to the caller.
     */
    @Synchronized
    fun client(): BoxClient {
        // Disabling the box also closes one that is still running, so a disabled node holds no
        // box.
        if (!enabled()) {
            stop()
            throw BoxNotFoundException("local")
        }
        val wanted = shape()
        // A running box whose shape equals the wanted one is reused as is; any difference in a
        // single field starts a new one.
        running?.takeIf { (shape) -> shape == wanted }?.let { return EmbeddedBoxClient(it.second) }
        stop()
        val config = config(wanted)
        // Each backend is wrapped so that the box's own orphan cleanup does nothing once it has
        // started.
        val runtime = Orkbox.defaultRuntimes(config).mapValues { (_, backend) -> ClearedBeforeStart(backend) }
        // Leftovers from a previous run are cleared here, once, before the box starts; a failure
        // is only logged, so the start goes ahead.
        runtime.values.forEach { it.clear() }
        val box = Orkbox(config, runtime).start()
        log.info("Local box started: {} runtime, sessions under {}", wanted.runtime, box.config.local.root)
        // Recorded only after start() returns, so a failed start leaves nothing running and the
        // next call tries again.
        running = wanted to box
        startedAt = OffsetDateTime.now()
        return EmbeddedBoxClient(box)
    }

    /**
     * The running box, or null when the box is disabled, has not been started yet, or no longer
     * matches the configuration. Never starts one.
     */
    @Synchronized
    fun runningClient(): BoxClient? = running
        ?.takeIf { enabled() && it.first == shape() }
        ?.let { EmbeddedBoxClient(it.second) }

    /**
     * When the box that is running was started, or null when nothing is running.
     */
    @Synchronized
    fun runningSince(): OffsetDateTime? = runningClient()?.let { startedAt }

    /**
     * Closes the running box when it no longer matches configuration, so the next caller starts
     * one against the new configuration.
     */
    @Synchronized
    fun refresh() {
        // Nothing running means nothing can be stale.
        running ?: return
        if (!enabled() || running!!.first != shape()) {
            stop()
        }
    }

    override fun destroy(): Unit = synchronized(this) { stop() }

    private fun stop() {
        // Forgets the box before closing it, so a close that fails still leaves the next caller
        // free to start a new one.
        val (_, box) = running ?: return
        running = null
        startedAt = null
        runCatching { box.close() }.onFailure { log.warn("The local box did not close cleanly", it) }
        log.info("Local box stopped")
    }

    /**
     * A location set now takes precedence over the configured one; either may be null.
     */
    private fun shape(): Shape = Shape(
        runtime = settings.localRuntime(),
        location = settings.localLocation() ?: settings.localLocationConfigured(),
        owner = settings.localOwner(),
        maxSessions = settings.localMaxSessions(),
        maxPorts = settings.maxPorts(),
        defaultTtl = settings.localDefaultTtlSeconds(),
        maxTtl = settings.localMaxTtlSeconds(),
        idle = settings.localIdleTimeoutSeconds(),
    )

    /**
     * Default TTL is capped at the maximum, for example 7200 and 3600 give 3600; at least one port
     * is always allowed, even when the setting is zero or negative.
     */
    private fun config(shape: Shape): Config = Config(
        // A configured location becomes the box's root; left unset, LocalConfig's own default is used.
        local = shape.location?.let { LocalConfig(root = Path.of(it), owner = shape.owner) }
            ?: LocalConfig(owner = shape.owner),
        runtimes = setOf(shape.runtime),
        runtime = shape.runtime,
        defaultTtl = minOf(shape.defaultTtl, shape.maxTtl).toLong(),
        maxTtl = shape.maxTtl.toLong(),
        idle = shape.idle.toLong(),
        maxSessions = shape.maxSessions,
        maxPorts = maxOf(shape.maxPorts, 1),
        docker = DockerConfig(),
    )

    /**
     * Clears what a previous run left on the runtime once, before the box starts, and leaves the
     * box's own orphan cleanup as a no-op.
     */
    private class ClearedBeforeStart(private val runtime: Runtime) : Runtime {

        /**
         * A failure is logged as a warning rather than thrown.
         */
        fun clear() {
            runCatching { runBlocking { runtime.cleanupOrphans() } }
                .onFailure { log.warn("The local box could not clear what a previous run left", it) }
        }

        // A no-op because clear() has already done this work before the box started.
        override suspend fun cleanupOrphans() = Unit

        override suspend fun create(spec: SandboxSpec): Sandbox = runtime.create(spec)

        override suspend fun unavailableReason(): String? = runtime.unavailableReason()

        override fun info(unavailableReason: String?): RuntimeInfo = runtime.info(unavailableReason)

        override val name: String get() = runtime.name
    }

    /**
     * Everything that shapes the box, read as values so a change is visible as a difference.
     */
    private data class Shape(
        val runtime: String,
        val location: String?,
        val owner: String,
        val maxSessions: Int,
        val maxPorts: Int,
        val defaultTtl: Int,
        val maxTtl: Int,
        val idle: Int,
    )

    companion object {
        private val log = LoggerFactory.getLogger(LocalBox::class.java)
    }
}

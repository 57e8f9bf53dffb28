package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.runtime.DockerRuntime
import io.telrarel.orknux.orkbox.runtime.LocalRuntime
import io.telrarel.orknux.orkbox.runtime.Runtime
import kotlinx.coroutines.runBlocking
import java.time.Duration

/**
 * A box: sessions on its runtimes, their commands and their files. [start] sets it going (its
 * sessions are swept for expiry and idleness from then on); [close] stops every session.
 */
class Orkbox(val config: Config, runtimes: Map<String, Runtime>) : AutoCloseable {

    val sessions = Sessions(config, runtimes)

    val files = FileService()

    @Volatile private var sweeper: Thread? = null

    fun start(): Orkbox {
        // Each runtime clears what earlier runs left, and all finish before the sweeper starts or
        // a session is made.
        runBlocking { sessions.runtimes.values.forEach { it.cleanupOrphans() } }
        sweeper = Thread.ofPlatform().daemon().name("orkbox-sweeper").start {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(SWEEP)
                    runBlocking { sessions.sweep() }
                } catch (stopped: InterruptedException) {
                    // An interrupt from close ends the loop, whether it comes during the sleep or
                    // between sweeps.
                    break
                }
            }
        }
        return this
    }

    override fun close() {
        sweeper?.interrupt()
        // stop returns at once on a session no longer open, so a sweep still running cannot stop
        // one twice.
        runBlocking { sessions.stopAll("box closed") }
    }

    companion object {
        private val SWEEP: Duration = Duration.ofSeconds(2)

        /** The runtimes [config] names, each as this box offers it. */
        fun defaultRuntimes(config: Config): Map<String, Runtime> = config.runtimes.associateWith { name ->
            when (name) {
                "docker" -> DockerRuntime(config.docker)
                else -> LocalRuntime(config.local)
            }
        }
    }
}

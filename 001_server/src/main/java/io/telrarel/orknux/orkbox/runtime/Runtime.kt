package io.telrarel.orknux.orkbox.runtime

import io.telrarel.orknux.orkbox.model.RuntimeInfo

/**
 * One way of giving a session a place to run its commands: `local`, on this machine as the
 * server's own user, or `docker`, in a container.
 */
interface Runtime {

    /**
     * The name that `info` reports. The two runtimes shown use `local` and `docker`.
     */
    val name: String

    /** Clears what an earlier run of the box left behind. */
    suspend fun cleanupOrphans()

    /** A new sandbox for one session. */
    suspend fun create(spec: SandboxSpec): Sandbox

    /** Why this runtime can't be used here, or null when it can. */
    suspend fun unavailableReason(): String?

    fun info(unavailableReason: String?): RuntimeInfo
}

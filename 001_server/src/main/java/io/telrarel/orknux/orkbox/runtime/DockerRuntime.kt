package io.telrarel.orknux.orkbox.runtime

import io.telrarel.orknux.orkbox.DockerConfig
import io.telrarel.orknux.orkbox.ApiException
import io.telrarel.orknux.orkbox.model.RuntimeInfo
import java.nio.file.Files

/**
 * Runs a session in a Docker container. This build talks to no Docker engine: where there is no
 * engine's socket it says so, and a session asked of it is refused with that reason.
 */
class DockerRuntime(private val config: DockerConfig) : Runtime {

    override val name = "docker"

    override suspend fun cleanupOrphans() = Unit

    /**
     * Always refused with a 503 `runtime_unavailable`, whose detail is the same text
     * [unavailableReason] returns.
     */
    override suspend fun create(spec: SandboxSpec): Sandbox =
        throw ApiException(503, "runtime_unavailable", "Runtime unavailable", unavailableReason())

    /**
     * Never null, so this runtime is never reported available. A socket that exists changes only
     * the wording.
     */
    override suspend fun unavailableReason(): String =
        if (Files.exists(config.socket)) "This box can't drive the Docker engine at ${config.socket}"
        else "There is no Docker engine here (no ${config.socket})"

    override fun info(unavailableReason: String?) = RuntimeInfo(
        name = name,
        available = unavailableReason == null,
        unavailableReason = unavailableReason,
        os = "linux",
        shell = listOf("/bin/sh", "-c"),
        defaultImage = config.image,
        images = listOf(config.image),
        networkModes = listOf("none", "bridge"),
    )
}

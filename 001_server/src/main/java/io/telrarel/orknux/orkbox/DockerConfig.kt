package io.telrarel.orknux.orkbox

import java.nio.file.Path

/** Where the Docker engine would be found, and the image a session gets unless it names one. */
data class DockerConfig(
    val socket: Path = Path.of("/var/run/docker.sock"),
    val image: String = "debian:stable-slim",
)

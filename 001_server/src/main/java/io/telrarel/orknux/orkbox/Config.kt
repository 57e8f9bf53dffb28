package io.telrarel.orknux.orkbox

/**
 * How a box is set up: its runtimes and the one a session gets unless it asks for another, the
 * time to live and idle timeout of sessions (seconds; 0 idle means none), and how many sessions
 * and published ports it holds at most.
 */
data class Config(
    val local: LocalConfig = LocalConfig(),
    val runtimes: Set<String> = setOf("local"),
    val runtime: String = "local",
    val defaultTtl: Long = 3600,
    val maxTtl: Long = 86_400,
    val idle: Long = 1800,
    val maxSessions: Int = 10,
    val maxPorts: Int = 5,
    val docker: DockerConfig = DockerConfig(),
) {
    /**
     * These read the short fields above, so each setting has one stored value under two names.
     */
    val defaultRuntime: String get() = runtime
    val defaultTtlSeconds: Long get() = defaultTtl
    val maxTtlSeconds: Long get() = maxTtl
    val defaultIdleTimeoutSeconds: Long get() = idle
}

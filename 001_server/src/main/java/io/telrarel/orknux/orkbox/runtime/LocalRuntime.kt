package io.telrarel.orknux.orkbox.runtime

import io.telrarel.orknux.orkbox.LocalConfig
import io.telrarel.orknux.orkbox.model.RuntimeInfo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

/**
 * Runs a session's commands on this machine, as the server's own user, in a folder of its own
 * under the box root (`<root>/<owner>/<session>`). Nothing walls it in beyond that folder being
 * its working directory.
 */
class LocalRuntime(private val config: LocalConfig) : Runtime {

    override val name = "local"

    private val home: Path get() = config.root.resolve(config.owner)

    /**
     * Removes everything under the owner's folder, and the folder itself. The walk lists a folder
     * before what it holds, so reversing it deletes contents first. A delete that fails is skipped
     * and the rest still run.
     */
    override suspend fun cleanupOrphans() {
        if (home.exists()) Files.walk(home).use { it.toList() }.asReversed().forEach { runCatching { Files.delete(it) } }
    }

    override suspend fun create(spec: SandboxSpec): Sandbox {
        // Also makes any missing parents. A folder that is already there is reused as it is.
        val workspace = Files.createDirectories(home.resolve(spec.sessionId))
        return Local(workspace, spec.env)
    }

    override suspend fun unavailableReason(): String? =
        if (SHELL.exists()) null else "There is no ${SHELL} on this machine"

    override fun info(unavailableReason: String?) = RuntimeInfo(
        name = name,
        available = unavailableReason == null,
        unavailableReason = unavailableReason,
        os = System.getProperty("os.name").lowercase() + "/" + System.getProperty("os.arch"),
        workdir = home.toString(),
        shell = listOf(SHELL.toString(), "-c"),
        networkModes = listOf("host"),
        diskLimitEnforced = false,
    )

    private class Local(override val workspace: Path, private val env: Map<String, String>) : Sandbox {
        override val workdir: String get() = workspace.toString()

        override fun start(argv: List<String>, cwd: Path, env: Map<String, String>): Process =
            ProcessBuilder(argv).directory(cwd.toFile()).apply {
                val held = environment()
                // Only the names in KEPT survive. Later puts win, so the command's env overrides
                // the session's, which overrides HOME and PWD.
                held.keys.retainAll(KEPT)
                held["HOME"] = workspace.toString()
                held["PWD"] = cwd.toString()
                held.putAll(this@Local.env)
                held.putAll(env)
            }.start()

        override suspend fun destroy() {
            Files.walk(workspace).use { it.toList() }.asReversed().forEach { runCatching { Files.delete(it) } }
        }
    }

    companion object {
        val SHELL: Path = Path.of("/bin/sh")

        /** What of the server's own environment a command sees. */
        private val KEPT = setOf("PATH", "LANG", "LC_ALL", "TZ", "TERM", "USER", "LOGNAME", "SHELL", "TMPDIR")
    }
}

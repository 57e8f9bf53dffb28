package io.telrarel.orknux.orkbox.runtime

import java.nio.file.Path

/**
 * A session's place to run: a workspace folder that the file service works in, and processes
 * started there.
 */
interface Sandbox {

    /** The workspace, as a folder of this machine. */
    val workspace: Path

    /** The workspace as the session's commands see it. */
    val workdir: String

    /** Starts [argv] in [cwd], a folder within the workspace, with [env] added to the sandbox's own. */
    fun start(argv: List<String>, cwd: Path, env: Map<String, String>): Process

    /** Ends the sandbox and removes what it held. */
    suspend fun destroy()
}

package io.telrarel.orknux.orkbox

import java.nio.file.Path

/** Paths a caller names, held within a session's workspace. */
internal object Paths {

    /**
     * [path] within [workspace]: relative to it, or absolute under it; nothing, `.` and `/` are the
     * workspace itself. A path that leads out of it is refused.
     */
    fun inside(workspace: Path, path: String?): Path {
        val given = path?.trim().orEmpty()
        val root = workspace.toAbsolutePath().normalize()
        val resolved = when {
            given.isEmpty() -> root
            // A path that already names the workspace absolutely is taken as it is.
            given.startsWith(root.toString()) -> Path.of(given)
            else -> root.resolve(given.trimStart('/'))
        }.normalize()
        // The check comes after normalize, so `a/../../x` or an absolute path with `..` is refused
        // too.
        if (!resolved.startsWith(root)) throw ApiException.badRequest("path_outside_workspace", "$path is outside the workspace")
        return resolved
    }

    /** [path] as the workspace names it: relative to it, `""` for the workspace itself. */
    fun relative(workspace: Path, path: Path): String =
        workspace.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize()).toString()
}

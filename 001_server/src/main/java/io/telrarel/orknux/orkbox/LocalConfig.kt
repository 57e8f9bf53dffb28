package io.telrarel.orknux.orkbox

import java.nio.file.Path

/**
 * Where the `local` runtime keeps its sessions' folders; [owner] names this box's own folder
 * under [root], so what one box leaves is told apart from another's.
 */
data class LocalConfig(
    val root: Path = Path.of(System.getProperty("java.io.tmpdir"), "orkbox"),
    val owner: String = "orkbox",
)

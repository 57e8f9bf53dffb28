package io.telrarel.orknux.shell

import java.nio.file.Path

/** An install: which platform, and its path. */
data class Installed(
    val platform: String,
    val path: Path,
)

package io.telrarel.orknux.shell

import java.nio.file.Path

/** A diff to review: its root, description, diff text, touched files and an optional cut. */
data class ReviewDiff(val root: Path, val description: String, val diff: String, val files: List<String>, val cut: String?)

package io.telrarel.orknux.shell

/** One finding of a `/review`: how bad it is, where it is when the reviewer said, and what it is. */
data class Finding(val severity: String, val file: String?, val line: Int?, val summary: String)

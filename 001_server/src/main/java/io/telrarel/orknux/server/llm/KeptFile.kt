package io.telrarel.orknux.server.llm

/** A temporary file just kept: its row, the store key it is known by, and whether its time was [shortened] to the longest allowed. */
data class KeptFile(val file: TemporaryFile, val key: String, val shortened: Boolean)

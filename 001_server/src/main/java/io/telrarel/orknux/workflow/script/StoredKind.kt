package io.telrarel.orknux.workflow.script

/** What a value kept in a session's store is: its content type, and whether it holds a file's bytes (base64) rather than text. */
data class StoredKind(val contentType: String?, val binary: Boolean)

package io.telrarel.orknux.server.embedded

/**
 * A file looked up by key for a built-in tool: its bytes, or the one sentence that says why there
 * are none, so that every reader answers a missing or oversized file the same way.
 */
sealed interface Loaded {
    /**
     * The reason is the whole sentence a reader answers, so it stays the same across readers.
     */
    class Refused(val reason: String) : Loaded
    class File(val bytes: ByteArray) : Loaded
}

package io.telrarel.orknux.workflow.script

/** The session's value store as scripts and tools write to and read from it. */
interface SessionScratch {
    /** Keeps [json] under [key]; null when kept, else why not. */
    fun put(sessionId: Long, key: String, json: String, kind: StoredKind? = null): String?

    /** What is kept under [name], as stored, or null. */
    fun get(sessionId: Long, name: String): String?
}

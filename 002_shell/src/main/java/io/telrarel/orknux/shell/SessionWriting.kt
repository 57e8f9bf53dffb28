package io.telrarel.orknux.shell

/**
 * What a session's agent is writing: the [tool] it is on (or null), the [chars] written so far, when it
 * began ([since], epoch millis) and its prompt sizes — total, cached and processed — each null when unknown.
 */
data class SessionWriting(val tool: String?, val chars: Int, val since: Long?, val promptTotal: Long?, val promptCached: Long?, val promptProcessed: Long?)

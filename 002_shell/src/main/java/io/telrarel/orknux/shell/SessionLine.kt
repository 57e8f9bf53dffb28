package io.telrarel.orknux.shell

/**
 * One line of a session: its [kind], an optional [actor], the [content], an optional [result] and an
 * optional [millis] timestamp, null by default.
 */
data class SessionLine(val kind: String, val actor: String?, val content: String, val result: String?, val millis: Long? = null)

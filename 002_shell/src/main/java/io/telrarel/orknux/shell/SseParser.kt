package io.telrarel.orknux.shell

/**
 * Turns the wire's frames (`event:` + `data:` lines, separated by a blank line) into
 * [SseFrame]s, one line at a time.
 *
 * Comments (lines starting with `:`) are skipped without touching the pending frame.
 */
class SseParser {
    private var event: String? = null
    private val data = StringBuilder()
    private var hasData = false

    /**
     * Feed one wire line; returns a completed frame when a blank line ends one that had data or
     * an event name, otherwise null. A frame without an event name is a "message".
     */
    fun line(line: String): SseFrame? {
        val trimmed = line.removeSuffix("\r")
        if (trimmed.isEmpty()) {
            // A blank line with nothing pending, such as repeated blank lines, produces no frame.
            if (!hasData && event == null) return null
            val frame = SseFrame(event ?: "message", data.toString())
            event = null
            data.setLength(0)
            hasData = false
            return frame
        }
        if (trimmed.startsWith(":")) return null
        val colon = trimmed.indexOf(':')
        val field = if (colon < 0) trimmed else trimmed.substring(0, colon)
        var value = if (colon < 0) "" else trimmed.substring(colon + 1)
        // Only one leading space is removed, so "data:  x" keeps " x".
        if (value.startsWith(" ")) value = value.substring(1)
        when (field) {
            "event" -> event = value
            "data" -> {
                // Repeated data lines join with newlines, with no trailing newline on the last.
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
        return null
    }
}

package io.telrarel.orknux.orkbox.runtime

/** The signals a running command may be sent. */
enum class Signal {
    TERM, KILL, INT, HUP, QUIT, USR1, USR2, STOP, CONT;

    /**
     * Sends this signal to [process] and to every process it started. TERM and KILL go through the
     * JDK; the others through `kill -s`.
     */
    fun send(process: Process) {
        // Descendants are read once, before anything is sent, so a child started after this line
        // is not reached. The process itself comes last.
        val targets = process.toHandle().descendants().toList() + process.toHandle()
        when (this) {
            TERM -> targets.forEach { it.destroy() }
            KILL -> targets.forEach { it.destroyForcibly() }
            else -> ProcessBuilder(listOf("kill", "-s", name) + targets.map { it.pid().toString() })
                .redirectErrorStream(true).start().apply { inputStream.readAllBytes() }.waitFor()
        }
    }
}

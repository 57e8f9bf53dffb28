package io.telrarel.orknux.server.command

/** Where a run stands, as the interface has to draw it. */
enum class CommandRunState {
    /**
     * Only RUNNING is treated as unfinished; the view withholds the exit code in that state alone.
     */
    RUNNING, EXITED, STOPPED, TIMED_OUT, DECLINED, FAILED,
}

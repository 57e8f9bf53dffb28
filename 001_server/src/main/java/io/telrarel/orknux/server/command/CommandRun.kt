package io.telrarel.orknux.server.command

import java.time.Instant

/**
 * One launch. The mutable fields may be written and read from different threads, so they are
 * `@Volatile`; [output] is guarded by its own lock.
 */
class CommandRun(
    val id: String,
    val by: String,
    val command: String,
    val shell: CommandShell,
    val elevated: Boolean,
    val files: RunFiles,
    private val cap: Int,
) {
    /**
     * Set when the object is built, which is taken as the launch time.
     */
    val startedAt: Instant = Instant.now()

    /**
     * Starts as RUNNING; another thread moves it to an end state, so readers must not cache it.
     */
    @Volatile
    var state: CommandRunState = CommandRunState.RUNNING

    /** null until the shell has really returned; an honest "I do not know yet" beats a guessed 0. */
    @Volatile
    var exitCode: Int? = null

    /**
     * Set with the end state to explain a refusal or failure; null while nothing needs saying.
     */
    @Volatile
    var message: String? = null

    /**
     * Stays null while the run is live.
     */
    @Volatile
    var endedAt: Instant? = null

    /** True the first time [append] had to shed characters; sticky. */
    @Volatile
    var truncated = false

    /**
     * Null until the process is started, and possibly never set if launch fails, so stop code must
     * check it.
     */
    @Volatile
    var process: Process? = null

    /** A stop was asked for by the user. */
    @Volatile
    var stopAsked = false

    /** The run was stopped because it timed out. */
    @Volatile
    var timedOut = false

    /**
     * Read and written only under synchronized(output); it never grows past cap characters.
     */
    private val output = StringBuilder()

    /**
     * Appends captured output. Only the first [cap] characters are kept; anything past that is
     * dropped and marks the run as [truncated].
     */
    fun append(text: String) {
        // Empty text returns early so it can never set truncated on a full buffer.
        if (text.isEmpty()) return
        synchronized(output) {
            // With cap 10 and 8 kept, room is 2: "hello" keeps "he" and marks the run truncated.
            val room = cap - output.length
            // Once full, every further non-empty append is dropped whole.
            if (room <= 0) {
                truncated = true
                return
            }
            if (text.length > room) {
                output.append(text, 0, room)
                truncated = true
            } else {
                output.append(text)
            }
        }
    }

    /** Everything buffered from [from] — a *character* offset — to the end, and that end. */
    fun outputFrom(from: Int): Pair<String, Int> =
        synchronized(output) {
            // An offset past the end gives an empty string rather than throwing; a negative one
            // reads from the start.
            val start = from.coerceIn(0, output.length)
            // The length is read under the same lock as the text, so the caller's next offset
            // matches exactly what it received.
            output.substring(start) to output.length
        }

    /** How much has been captured, in the same unit [outputFrom] offsets are counted in. */
    fun outputLength(): Int =
        synchronized(output) { output.length }
}

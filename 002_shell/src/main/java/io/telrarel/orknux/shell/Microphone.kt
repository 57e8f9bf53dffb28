package io.telrarel.orknux.shell

/**
 * A source of recorded input.
 */
interface Microphone : AutoCloseable {
    /**
     * The next stretch of input.
     *
     * @return a buffer of captured audio, or `null` with nothing more coming.
     */
    fun read(): ByteArray?

    /** Flushes input that was captured but not yet read. */
    fun flush()
}

package io.telrarel.orknux.shell

/**
 * Reads the system clipboard and writes pictures to it, through one mechanism.
 */
interface Clipboard {

    /** The mechanism's name, for a person to read. */
    val name: String

    /** Reads the clipboard without changing it. */
    fun read(): Clipped

    /** Writes a picture to the system clipboard as data rather than handing over a path. */
    fun write(picture: Picture)
}

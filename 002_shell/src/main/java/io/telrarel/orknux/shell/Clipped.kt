package io.telrarel.orknux.shell

/**
 * What is on the clipboard: nothing usable, text, a list of file paths or an image.
 */
sealed interface Clipped {

    /** Nothing the terminal can take: the clipboard is empty or holds something it will not carry. */
    data object Empty : Clipped

    /** A run of text. */
    data class Text(val text: String) : Clipped

    /** One or more files, given by their paths. */
    data class Files(val paths: List<String>) : Clipped

    /** A screenshot or other image. */
    data class Image(val picture: Picture) : Clipped
}

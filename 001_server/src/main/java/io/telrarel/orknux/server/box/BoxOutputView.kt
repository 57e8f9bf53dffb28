package io.telrarel.orknux.server.box

/**
 * Wire form of a stretch of a command's output.
 *
 * @param available whether the session still knows about this output.
 * @param message what a caller should know about that, in words.
 * @param shownLimit the number of bytes above which [text] is cut down to fit;
 * `0` when left out.
 */
data class BoxOutputView(
    val text: String,
    val offset: Int,
    val nextOffset: Int,
    val done: Boolean,
    val available: Boolean,
    val message: String?,
    val shownLimit: Int = 0,
)

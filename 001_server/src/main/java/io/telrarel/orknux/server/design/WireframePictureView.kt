package io.telrarel.orknux.server.design

/**
 * A picture a wireframe shows.
 */
data class WireframePictureView(
    /** Where the picture came from. */
    val artifact: String,
    /** The picture's name. */
    val name: String,
    /** The picture itself, to be drawn from. */
    val src: String,
)

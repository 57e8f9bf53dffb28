package io.telrarel.orknux.server.box

/** An exposed port: its number in the container, and where it can be reached. */
data class BoxPort(
    val container: Int,
    val url: String,
    val note: String? = null,
)

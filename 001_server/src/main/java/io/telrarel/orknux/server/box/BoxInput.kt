package io.telrarel.orknux.server.box

/** Everything an operator says to create or change a box. */
data class BoxInput(
    val name: String,
    /** The label agents are granted the box by. */
    val label: String? = null,
    val address: String? = null,
    /** Its bearer token, if any. */
    val token: String? = null,
)

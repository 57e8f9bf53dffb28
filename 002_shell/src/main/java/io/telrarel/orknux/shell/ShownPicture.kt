package io.telrarel.orknux.shell

// A shown picture: the label it is known by and its URL.
internal data class ShownPicture(val label: String, val url: String)

package io.telrarel.orknux.server.update

/** One release of a feed, with whether it is stored. */
data class ListedServerReleaseView(
    val version: String,
    /** Where the jar is to be had. */
    val jarUrl: String,
    val stored: Boolean,
)

package io.telrarel.orknux.server.update

/** One entry of a feed: its version and where its jar is to be had. */
data class ListedServerRelease(val version: String, val jarUrl: String)

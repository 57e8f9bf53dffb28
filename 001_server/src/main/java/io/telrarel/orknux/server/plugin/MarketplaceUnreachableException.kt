package io.telrarel.orknux.server.plugin

/** Reading the marketplace failed. */
open class MarketplaceUnreachableException(why: String) :
    RuntimeException("The marketplace could not be read: $why.")

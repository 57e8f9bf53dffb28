package io.telrarel.orknux.server.plugin

/** The marketplace offers no plugin, or no release, by the name asked for. */
class MarketplaceOfferingUnknownException(key: String, version: String?) :
    RuntimeException("The marketplace offers no ${key}${version?.let { " $it" } ?: ""}.")

package io.telrarel.orknux.server.embedded

/** How the rules of the [HttpToolPolicy] read: as the only addresses allowed, or as the ones refused. */
enum class HttpToolPolicyKind {
    /** Only an address and method a rule names may be reached. */
    ALLOW_LISTED,

    /** Every address may be reached but those a rule names, with the methods it names. */
    BLOCK_LISTED,
}

package io.telrarel.orknux.server.integration

/** The orders the marketplace lists recommendations in; RECOMMENDED is its own. */
enum class IntegrationSort {
    /**
     * Listed first; the marketplace decides this order itself.
     */
    RECOMMENDED,
    NAME,
    POPULARITY,
}

package io.telrarel.orknux.connector.model

import java.time.Duration

/** How long a model call waits after a provider refuses it for its rate, as the installation sets it. */
interface RateLimitBackoff {

    /** The wait when the provider says none (no `Retry-After`), or when the model does not accept the one it says. */
    fun unsaid(): Duration
}

package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.agent.Chattiness

/**
 * A progress command as the API returns it.
 *
 * @property key the token that triggers it, like `progress-low`
 * @property level the verbosity it sets
 */
data class ProgressCommandView(val key: String, val level: Chattiness)

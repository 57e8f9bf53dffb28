package io.telrarel.orknux.connector.model

import java.time.Duration

/** The installation's limits on model calls, as its settings hold them. */
interface ModelCallLimits {

    /** How long a model may take to answer one call, where the model sets no limit of its own. */
    fun answer(): Duration
}

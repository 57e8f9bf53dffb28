/*
 * Signals a refused local box session limit, giving the rejected count both in the message and as
 * the refusal's only argument.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

class LocalBoxMaxSessionsOutOfRangeException(val count: Int) :
    RuntimeException(
        "$count is not a number of sessions the local box can hold. " +
            "Choose between 1 and 1000.",
    ),
    Refusal {

    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

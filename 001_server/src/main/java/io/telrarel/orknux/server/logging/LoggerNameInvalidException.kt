package io.telrarel.orknux.server.logging

import io.telrarel.orknux.server.graphql.Refusal

// The echoed name is cut to 120 characters in both the message and the arguments.
class LoggerNameInvalidException(val name: String) :
    RuntimeException(
        "'${name.take(120)}' is not a logger name. Use letters, digits, dots, \$ and _, up to 100 characters.",
    ),
    Refusal {
    /**
     * The echo is cut to 120 while the limit stated is 100, so an overlong name still shows past
     * the limit.
     */
    override val arguments =
        mapOf(
            "name" to name.take(120),
            "max" to 100,
        )
}

/*
 * Where a recorded error came from; failed runs are recorded as RUN.
 */
package io.telrarel.orknux.server.errors

enum class ErrorSource {
    RUN,
    AGENT,
    MODEL
}

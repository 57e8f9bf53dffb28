package io.telrarel.orknux.server.research

/** A research model call failed, for the given reason. */
class ResearchModelFailedException(
    reason: String,
) : RuntimeException(reason)

package io.telrarel.orknux.server.research

/**
 * Nothing was read for the research; the reason says why.
 */
internal class ResearchNothingReadException(reason: String) : RuntimeException(reason)

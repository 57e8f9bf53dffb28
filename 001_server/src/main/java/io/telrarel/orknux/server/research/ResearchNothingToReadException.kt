package io.telrarel.orknux.server.research

/**
 * Asked to run with no source to read.
 */
internal class ResearchNothingToReadException :
    RuntimeException("Without web search, pick documents or websites to read")

package io.telrarel.orknux.server.research

/** Refused when no agent has been chosen to write the report. */
class ResearchWriterNotChosenException :
    RuntimeException("Choose the agent that writes the report")

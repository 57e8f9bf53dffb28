package io.telrarel.orknux.server.research

/**
 * A mode was to be made without a workflow to run or a mode to copy.
 */
class ResearchModeWorkflowNotChosenException :
    RuntimeException("Choose the workflow the mode runs, or a mode to copy")

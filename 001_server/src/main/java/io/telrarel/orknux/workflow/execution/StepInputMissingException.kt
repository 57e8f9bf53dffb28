package io.telrarel.orknux.workflow.execution

/** A step was asked to run again without the input it needs. */
class StepInputMissingException : RuntimeException("That step needs an input to run")

package io.telrarel.orknux.workflow.execution

/**
 * Runs the steps of one or more node kinds. The engine takes the first runner, in `@Order`, whose
 * [supports] answers true.
 */
interface NodeRunner {
    fun supports(kind: NodeKind): Boolean

    /** Runs [step] on the output handed to it ([input]) and the run's trigger payload ([trigger]). */
    fun run(step: ExecutionStep, input: String?, trigger: String?): StepResult
}

package io.telrarel.orknux.workflow

/** What workflow execution asks of the server's tuning: the value in force for a knob, read live. */
interface ExecutionTuning {

    /** The value in force for [knob] right now. */
    fun valueOf(knob: ExecutionKnob): Int
}

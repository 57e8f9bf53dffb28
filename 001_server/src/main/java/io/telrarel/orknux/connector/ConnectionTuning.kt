package io.telrarel.orknux.connector

/** What the connectors ask of the server's tuning: the value in force for a knob, read live. */
interface ConnectionTuning {

    /** The value in force for [knob] right now. */
    fun valueOf(knob: ConnectionKnob): Int
}

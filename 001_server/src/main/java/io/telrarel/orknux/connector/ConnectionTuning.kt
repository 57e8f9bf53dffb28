// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.connector

/** What is in force for the connector's knobs. */
fun interface ConnectionTuning {
    fun valueOf(knob: ConnectionKnob): Int
}

/*
 * Refuses a Workflow node's wait between looks at a called run, naming the 5 to 3600 range and
 * carrying the rejected seconds as an argument.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class CallCheckSecondsOutOfRangeException(val seconds: Int) :
    RuntimeException("$seconds is not a number of seconds a Workflow node can wait between looks at the run it called. Choose between 5 and 3600."),
    Refusal {
    override val arguments: Map<String, Int>
        get() = mapOf("seconds" to seconds)
}

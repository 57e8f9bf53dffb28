package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode

/** The outcome of a run: either finished with a result, or failed with an error. */
sealed interface Answer {
    /** The finished work. [result] is the JSON it produced. */
    data class Done(val result: JsonNode) : Answer

    /** The run could not finish, and said why. */
    data class Failed(val error: String) : Answer
}

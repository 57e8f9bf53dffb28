/*
 * Holds one decision question as given: its key, kind, instructions and optional options.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.model.DecisionQuestionKind

data class DecisionQuestionInput(
    val key: String,
    val kind: DecisionQuestionKind,
    val instructions: String,
    val options: List<DecisionOptionInput>? = null,
)

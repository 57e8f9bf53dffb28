/*
 * Reports an export that ran past its time limit, given in seconds.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DesignVideoExportTimedOutException(val seconds: Int) :
    RuntimeException("The export took longer than the $seconds seconds an export may take."),
    Refusal {
    /**
     * The limit alone, under the key seconds.
     */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

/*
 * Reports an export larger than its cap, given in MB.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DesignVideoExportTooLargeException(val most: Int) :
    RuntimeException("The export came to more than the $most MB an export may be."),
    Refusal {
    /**
     * The cap alone, under the key most.
     */
    override val arguments: Map<String, Int> get() = mapOf("most" to most)
}

/*
 * Reports an export that failed, with its format and reason in the message.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DesignVideoExportFailedException(val format: String, val reason: String) :
    RuntimeException("The video could not be exported as $format: $reason"),
    Refusal {
    /**
     * The same two values, keyed by name.
     */
    override val arguments: Map<String, String> get() = mapOf("format" to format, "reason" to reason)
}

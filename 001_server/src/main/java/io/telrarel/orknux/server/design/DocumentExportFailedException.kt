package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * An export could not be written in the requested format. A [Refusal] that carries
 * its format and its reason as arguments.
 */
class DocumentExportFailedException(
    val format: String,
    val reason: String,
) : RuntimeException("The document could not be written as $format: $reason"), Refusal {

    /**
     * Built on each read from the current fields; the keys "format" and "reason" are what refusal
     * consumers look up, so renaming them changes the message arguments.
     */
    override val arguments: Map<String, String> get() = mapOf("format" to format, "reason" to reason)
}

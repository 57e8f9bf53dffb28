/*
 * Refuses an import that could not be read, and passes its filename and the reason as arguments.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DocumentImportUnreadableException(
    val filename: String,
    val reason: String,
) : RuntimeException("$filename could not be read: $reason"), Refusal {
    override val arguments = mapOf("filename" to filename, "reason" to reason)
}

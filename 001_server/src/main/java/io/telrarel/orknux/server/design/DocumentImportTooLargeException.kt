/*
 * Refuses an import larger than the limit, and passes the filename, its size in megabytes and the
 * most allowed as arguments.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DocumentImportTooLargeException(
    val filename: String,
    val megabytes: Int,
    val most: Int,
) : RuntimeException("$filename is $megabytes MB, and a document imports at most $most MB"), Refusal {
    override val arguments: Map<String, Any> = mapOf("filename" to filename, "megabytes" to megabytes, "most" to most)
}

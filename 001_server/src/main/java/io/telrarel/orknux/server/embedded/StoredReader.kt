/*
 * Record of content types, key parameter and optional range, null by default.
 */
package io.telrarel.orknux.server.embedded

data class StoredReader(
    val contentTypes: Set<String>,
    val keyParam: String,
    val range: Pair<String, String>? = null,
)

/*
 * Immutable value holding document text plus optional page size, orientation, margins and language
 * settings.
 */
package io.telrarel.orknux.server.revision

data class DocumentSnapshot(
    val content: String,
    val pageSize: String?,
    val orientation: String?,
    val margins: String?,
    val language: String?,
    val languageKept: Boolean,
)

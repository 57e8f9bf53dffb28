/*
 * Bundles a content string, its format label and two picture counts into one immutable value.
 */
package io.telrarel.orknux.server.design

data class DocumentImportView(
    val content: String,
    val format: String,
    val pictures: Int,
    val picturesLeftOut: Int
)

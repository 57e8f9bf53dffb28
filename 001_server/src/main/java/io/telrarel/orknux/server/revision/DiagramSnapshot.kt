package io.telrarel.orknux.server.revision

/**
 * What a diagram revision keeps: the document, its description, and whether
 * the description was kept.
 */
data class DiagramSnapshot(val document: String, val description: String?, val descriptionKept: Boolean)

/*
 * Pairs a design document view with a text snippet as one hit.
 */
package io.telrarel.orknux.server.design

data class DocumentHitView(val document: DesignDocumentView, val snippet: String)

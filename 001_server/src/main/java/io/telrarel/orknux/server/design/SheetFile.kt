package io.telrarel.orknux.server.design

/**
 * A file the export endpoint sends back.
 */
data class SheetFile(val filename: String, val contentType: String, val bytes: ByteArray)

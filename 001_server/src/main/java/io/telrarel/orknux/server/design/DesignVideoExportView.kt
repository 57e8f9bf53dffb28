package io.telrarel.orknux.server.design

/** A clip handed over for download. */
data class DesignVideoExportView(
    val url: String,
    val filename: String,
    val contentType: String,
    val sizeBytes: Double,
)

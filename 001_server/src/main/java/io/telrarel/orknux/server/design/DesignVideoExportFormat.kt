package io.telrarel.orknux.server.design

/** A container the clip can be handed over in. */
enum class DesignVideoExportFormat(
    val extension: String,
    val contentType: String,
    val container: String,
) {
    /**
     * The third value is the container name, which can differ from the extension: MKV is written
     * as "matroska".
     */
    GIF("gif", "image/gif", "gif"),
    MP4("mp4", "video/mp4", "mp4"),
    MKV("mkv", "video/x-matroska", "matroska"),
}

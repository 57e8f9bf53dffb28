package io.telrarel.orknux.server.attachment

object AttachmentTypes {

    /** Comma-separated values. */
    const val CSV = "text/csv"
    const val TSV = "text/tab-separated-values"

    /** Spreadsheets. */
    const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    const val XLS = "application/vnd.ms-excel"
    const val ODS = "application/vnd.oasis.opendocument.spreadsheet"

    const val MP3 = "audio/mpeg"
    const val WAV = "audio/wav"
    const val FLAC = "audio/flac"
    const val MIDI = "audio/midi"

    /** Vorbis in an OGG container. */
    const val OGG = "audio/ogg"

    /** AAC in an MP4 container. */
    const val M4A = "audio/mp4"
    const val AAC = "audio/aac"

    private const val UNKNOWN = "application/octet-stream"

    /**
     * The declared type survives unless it is known to be wrong for the file's extension, in which case the right
     * type for that extension is returned. An unknown extension keeps the declared type, or the generic one if none.
     */
    fun of(filename: String, declared: String?): String {
        val said = declared?.trim().orEmpty()
        // Comparison uses the bare, lower-case type, but a kept type is returned with its
        // parameters. "text/plain; charset=utf-8" on "a.csv" becomes "text/csv".
        val bare = said.substringBefore(';').trim().lowercase()
        // A name without a dot gives "" and so never hits the map. "report.CSV" gives "csv".
        val extension = filename.substringAfterLast('.', "").lowercase()

        // An unknown extension keeps whatever was declared, so only the listed extensions are ever
        // corrected.
        return when (val corrected = CORRECTED[extension]) {
            // An empty or blank declared type falls back to application/octet-stream.
            null -> said.ifEmpty { UNKNOWN }
            else -> {
                // "" is in every wrong set, so a missing type for a listed extension always gets
                // the right one.
                val (right, wrong) = corrected
                // A declared type outside the wrong set is trusted as it stands. "text/html" on
                // "a.csv" stays "text/html".
                if (bare in wrong) right else said
            }
        }
    }

    /** By extension: the right type, and the declared types it replaces. */
    private val CORRECTED: Map<String, Pair<String, Set<String>>> = mapOf(
        "csv" to (CSV to
            setOf("", UNKNOWN, "application/vnd.ms-excel", "text/plain", "application/csv", "text/x-csv",
                "application/x-csv", "text/comma-separated-values")),
        "tsv" to (TSV to setOf("", UNKNOWN, "text/plain")),
        "xlsx" to (XLSX to setOf("", UNKNOWN, "application/zip", "application/x-zip-compressed")),
        "xls" to (XLS to setOf("", UNKNOWN)),
        "ods" to (ODS to setOf("", UNKNOWN, "application/zip", "application/x-zip-compressed")),
        "mp3" to (MP3 to setOf("", UNKNOWN, "audio/mp3", "audio/x-mp3", "audio/mpeg3", "audio/x-mpeg")),
        "wav" to (WAV to setOf("", UNKNOWN, "audio/x-wav", "audio/wave", "audio/vnd.wave")),
        "flac" to (FLAC to setOf("", UNKNOWN, "audio/x-flac")),
        "mid" to (MIDI to setOf("", UNKNOWN, "audio/mid", "audio/x-mid", "audio/x-midi")),
        "midi" to (MIDI to setOf("", UNKNOWN, "audio/mid", "audio/x-mid", "audio/x-midi")),
        "ogg" to (OGG to setOf("", UNKNOWN, "application/ogg", "audio/x-ogg", "audio/vorbis")),
        "oga" to (OGG to setOf("", UNKNOWN, "application/ogg", "audio/x-ogg", "audio/vorbis")),
        "m4a" to (M4A to setOf("", UNKNOWN, "audio/x-m4a", "audio/m4a")),
        "aac" to (AAC to setOf("", UNKNOWN, "audio/x-aac", "audio/aacp")),
    )
}

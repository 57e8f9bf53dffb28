package io.telrarel.orknux.server.transfer

/**
 * What will happen when the file is imported.
 */
data class ImportPlan(
    val formatVersion: Int,
    val producedBy: String?,
    val depth: ExportDepth,

    /** Whether it will import at all. */
    val importable: Boolean,

    val entries: List<ImportEntry>,
    val problems: List<String>,
)

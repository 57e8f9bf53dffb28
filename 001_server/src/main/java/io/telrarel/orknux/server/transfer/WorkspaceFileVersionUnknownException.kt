package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The export carries a format version that this installation's importer does not read;
 * this installation reads up to version 1.
 */
class WorkspaceFileVersionUnknownException(val found: Int, val producedBy: String?) :
    RuntimeException(
        "This workspace export is format version $found and this installation reads " +
            "up to version 1" + (producedBy?.let { "; it was produced by $it" } ?: "") +
            ". Upgrade this installation, or export again from one of this version."
    ),
    Refusal {
    // The readable version 1 is written both here and in the message, so change them together. A
    // missing producedBy is sent as an empty string.
    override val arguments: Map<String, Any> get() = mapOf(
        "found" to found,
        "reads" to 1,
        "producedBy" to (producedBy ?: "")
    )
}

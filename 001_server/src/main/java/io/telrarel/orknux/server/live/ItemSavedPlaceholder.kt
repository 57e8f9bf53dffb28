// PLACEHOLDER until issue 18 merges: stands for ItemSaved.kt, which issue 18 brings into the build
package io.telrarel.orknux.server.live

/** An item was saved, and the revision it is now at. */
data class ItemSaved(
    val kind: LiveKind,
    val id: Long,
    val revision: Long,
    val viewer: String?,
    val by: String,
)

package io.telrarel.orknux.server.library

import io.telrarel.orknux.server.dependency.DependantView

/** What the Libraries pages show for one script library. */
data class ScriptLibraryView(
    val id: Long,
    val key: String,
    val name: String,
    val filename: String,
    val sizeBytes: Double,
    val sha256: String,

    /** Whether a workflow can call it. */
    val callable: Boolean,
    val format: String,

    /** The members this library defines. */
    val members: List<LibraryMemberView>,

    /** What uses it. */
    val usedBy: List<DependantView>,
    val uploadedAt: String,
    val uploadedBy: String,

    /** The registry entry it comes from, if any. */
    val registry: LibraryRegistryView?,

    /** The parts it was bundled from, or null. */
    val bundledFrom: List<LibraryPartView>?,
)

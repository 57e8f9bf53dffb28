package io.telrarel.orknux.server.memory

/** A memory catalog reduced to plain values, with a count in place of its memories. */
data class MemoryCatalogView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val isDefault: Boolean,
    val memoryCount: Int,
    val createdAt: String,
    val createdBy: String,
)

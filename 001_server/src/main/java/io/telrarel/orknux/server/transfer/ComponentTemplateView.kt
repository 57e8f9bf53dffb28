package io.telrarel.orknux.server.transfer

import java.time.OffsetDateTime

/** One stored component template. */
data class ComponentTemplateView(
    val id: Long,
    val name: String,
    val description: String?,
    val formatVersion: Int?,
    val producedBy: String?,
    val depth: ExportDepth?,
    val kinds: List<ComponentKind>,
    /** The bundle's root component kinds. */
    val rootKinds: List<ComponentKind> = emptyList(),
    /** Whether Models ride with the bundle; their names follow. */
    val ofModels: Boolean = false,
    val models: List<String> = emptyList(),
    /** Whether connections ride with the bundle. */
    val ofIntegrations: Boolean = false,
    val connections: List<String> = emptyList(),
    val mcpServers: List<String> = emptyList(),
    val componentCount: Int,
    val contents: List<TemplateComponentView>,
    /** Whether it can be used right now. */
    val usable: Boolean,
    /** Why it is not usable, when it is not. */
    val problem: String?,
    val createdAt: OffsetDateTime,
    val createdBy: String,
    val lastModifiedAt: OffsetDateTime,
    val lastModifiedBy: String,
)

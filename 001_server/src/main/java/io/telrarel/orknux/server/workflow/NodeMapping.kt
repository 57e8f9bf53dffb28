package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/** One value a node is given: [name] set from [expression], read as [mode]; [sourceNodeKey] names the node it reads from. */
@Embeddable
data class NodeMapping(
    @Column(nullable = false) val name: String,
    @Column(columnDefinition = "text", nullable = false) val expression: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val mode: MappingMode = MappingMode.VALUE,
    @Column(length = 64) val sourceNodeKey: String? = null,
)

package io.telrarel.orknux.server.obj

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * One property of an object: its kind, the object it refers to ([refObjectId]) or the kind of an
 * array's elements, and for a compound property its inline shape as JSON.
 */
@Embeddable
data class ObjectProperty(
    @Column(nullable = false, length = 120) val name: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val kind: PropertyKind,
    val refObjectId: Long? = null,
    @Enumerated(EnumType.STRING) @Column(length = 16) val elementKind: PropertyKind? = null,
    @Column(length = 500) val description: String? = null,
    @Column(columnDefinition = "text") val inlineProperties: String? = null,
)

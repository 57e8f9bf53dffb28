package io.telrarel.orknux.server.action

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * A named value a function is called with.
 *
 * [objectId] names the chosen object for a param declared as an object.
 */
@Embeddable
class FunctionParam(
    @Column(name = "name", nullable = false, length = 64)
    var name: String = "",
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 16)
    var type: ValueType = ValueType.STRING,
    @Column(name = "object_id")
    var objectId: Long? = null,
    @Column(nullable = false)
    var required: Boolean = true,
    /** The default value as JSON text, or null when there is none. */
    @Column(name = "default_json", columnDefinition = "text")
    var defaultJson: String? = null,
)

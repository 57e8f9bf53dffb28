package io.telrarel.orknux.server.action

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

/**
 * One declaration off a plugin, pointing at the variable it names.
 */
@Embeddable
open class FunctionExternal(
    @Column(name = "variable_id", nullable = false)
    var variableId: Long = 0,
)

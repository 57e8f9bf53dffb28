/*
 * Stores one argument and its expression as non-null columns embedded in an owning JPA entity.
 */
package io.telrarel.orknux.server.action

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
class ArgumentMapping(
    @Column(name = "argument", nullable = false, length = 64)
    var argument: String = "",
    @Column(name = "expression", nullable = false, length = 500)
    var expression: String = "",
)

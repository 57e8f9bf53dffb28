/*
 * Describes an embedded function by name and description, returning MAP with no parameters unless
 * given.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType

data class EmbeddedFunction(
    val name: String,
    val description: String,
    val returnType: ValueType = ValueType.MAP,
    val params: List<EmbeddedParam> = emptyList(),
)

/*
 * Pairs a parameter name with its type; display yields "name: type" with the type's name
 * lowercased.
 */
package io.telrarel.orknux.server.action

data class ActionParamView(val name: String, val type: ValueType) {
    val display: String get() = "$name: ${type.name.lowercase()}"
}

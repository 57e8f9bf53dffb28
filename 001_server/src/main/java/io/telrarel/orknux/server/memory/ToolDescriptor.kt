/*
 * Describes a tool by name, description and parameter list; readOnly is false unless set.
 */
package io.telrarel.orknux.server.memory

data class ToolDescriptor(
    val name: String,
    val description: String,
    val parameters: List<ToolParameter>,
    val readOnly: Boolean = false,
)

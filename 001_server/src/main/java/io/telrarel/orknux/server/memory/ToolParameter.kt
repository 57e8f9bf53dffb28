/*
 * Describes one tool parameter; allowed stays null when no list of values is given.
 */
package io.telrarel.orknux.server.memory

data class ToolParameter(
    val name: String,
    val description: String,
    val required: Boolean,
    val allowed: List<String>? = null,
)

/*
 * Shape of one option, mirroring InteractionOption field for field.
 */
package io.telrarel.orknux.server.interaction

data class InteractionOptionView(
    val id: String,
    val label: String,
    val style: String?,
    val description: String?
)

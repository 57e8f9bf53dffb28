/*
 * Immutable value that pairs a validity flag with a message text.
 */
package io.telrarel.orknux.server.obj

data class ObjectValidationView(
    val valid: Boolean,
    val message: String,
)

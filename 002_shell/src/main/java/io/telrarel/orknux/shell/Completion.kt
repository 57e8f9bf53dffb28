package io.telrarel.orknux.shell

/** One completion: a value plus an optional description. */
data class Completion(
    val value: String,
    val description: String? = null,
    val complete: Boolean = true,
)

package io.telrarel.orknux.server.action

/**
 * What a function *is*: written as TypeScript, and compiled down to the JavaScript that
 * actually runs.
 */
data class FunctionCode(
    /** What runs, compiled from the TypeScript. */
    val javascript: String,
    /** The source the JavaScript is compiled from. */
    val typescript: String,
)

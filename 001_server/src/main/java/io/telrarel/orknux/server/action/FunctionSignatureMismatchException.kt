package io.telrarel.orknux.server.action

/**
 * A function's code takes a different number of arguments to the ones it is handed.
 *
 * Declared parameters are passed first and the workspace ones after them, so the code has to
 * accept all of them.
 */
class FunctionSignatureMismatchException(found: Int, params: Int, externals: Int) : RuntimeException(
    "The code takes $found ${argument(found)}, but this function is handed ${params + externals}: " +
        "$params declared${if (externals > 0) " and $externals from the workspace" else ""}. " +
        "They are passed in that order, so the code has to accept all of them.",
) {

    /**
     * Picks the singular only for exactly one, so a count of 0 reads "0 arguments", as does 2; the
     * expected total in the message is params plus externals.
     */
    private companion object {
        fun argument(count: Int) = if (count == 1) "argument" else "arguments"
    }
}

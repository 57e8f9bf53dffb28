package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a Python function names a function or library to import. */
class FunctionPythonImportsException(
    val name: String,
) : RuntimeException(
        "$name is written in Python, and a Python function cannot import the workspace's JavaScript functions or libraries",
    ),
    Refusal {
    /**
     * Raised whenever a Python function names an import, whatever that import is.
     */
    override val arguments = mapOf("name" to name)
}

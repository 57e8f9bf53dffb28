/*
 * Refuses a Python tool that imports the workspace's JavaScript functions or libraries, naming the
 * tool in the message and arguments.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

class ToolPythonImportsException(
    val name: String,
) : RuntimeException(
        "$name is written in Python, and a Python tool cannot import the workspace's " +
            "JavaScript functions or libraries",
    ),
    Refusal {
    override val arguments = mapOf("name" to name)
}

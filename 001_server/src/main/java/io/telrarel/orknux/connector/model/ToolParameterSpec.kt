package io.telrarel.orknux.connector.model

/**
 * One parameter of a [ToolSpec]. Without a [schema] the parameter is a string; with one, the
 * schema is sent as the parameter's JSON schema and [description] is added to it.
 */
data class ToolParameterSpec(
    val name: String,
    val description: String,
    val required: Boolean = false,
    val schema: Map<String, Any?>? = null,
)

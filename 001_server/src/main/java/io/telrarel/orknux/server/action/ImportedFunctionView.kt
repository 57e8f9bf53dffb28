package io.telrarel.orknux.server.action

/** What is shown of an imported function: its name, description, signature and return type. */
data class ImportedFunctionView(
    val name: String,
    val description: String?,
    val signature: String,
    val returnType: ValueType,
    val returnObjectName: String?,
)

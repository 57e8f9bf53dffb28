package io.telrarel.orknux.server.obj

/** Create an object: name + description + its attribute definitions. */
data class CreateObjectInput(
    val workspaceId: Long,
    val name: String,
    val description: String? = null,
    val properties: List<ObjectPropertyInput>? = null,
)

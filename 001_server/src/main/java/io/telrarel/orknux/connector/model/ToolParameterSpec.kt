package io.telrarel.orknux.connector.model

/**
 * One parameter of a [ToolSpec]. Without a [schema] the parameter is a string; with one, the
 * schema is its JSON schema.
 */
data class ToolParameterSpec(
    val name: String,
    val description: String,
    val required: Boolean = false,
    val schema: Map<String, Any?>? = null,
) {
    /** The parameter's JSON schema as a model is given it: [schema] (a string without one), described by [description] unless it says itself. */
    fun declared(): Map<String, Any?> {
        // Copied so the caller's schema stays unchanged; LinkedHashMap keeps its key order.
        val declared = LinkedHashMap(schema ?: mapOf("type" to "string"))
        // A description the schema gives itself wins over [description].
        declared.putIfAbsent("description", description)
        return declared
    }
}

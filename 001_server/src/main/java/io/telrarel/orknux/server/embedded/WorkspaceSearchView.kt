package io.telrarel.orknux.server.embedded

/**
 * Web-search settings of a workspace, together with the list of available [engines].
 */
data class WorkspaceSearchView(
    val engine: String,
    val keySet: Boolean,
    val apiKeyVariableId: Long?,
    val apiKeyVariableName: String?,
    val apiKeyVariableCatalog: String?,
    val apiKeyVariableMissing: Boolean,
    val composeAnswer: Boolean,
    val engines: List<EngineView>,
)

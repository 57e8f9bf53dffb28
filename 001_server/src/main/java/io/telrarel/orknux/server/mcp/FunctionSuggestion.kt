package io.telrarel.orknux.server.mcp

// ---------------------------------------------------------------------------------------------
// DTOs
// ---------------------------------------------------------------------------------------------

data class FunctionSuggestion(
    val functionId: Long,
    val name: String,
    val note: String?,
    val code: String,
)

/*
 * Pairs a tool name with its governance, and equality compares both fields.
 */
package io.telrarel.orknux.server.chat

data class BuiltInTool(val name: String, val governance: BuiltInGovernance)

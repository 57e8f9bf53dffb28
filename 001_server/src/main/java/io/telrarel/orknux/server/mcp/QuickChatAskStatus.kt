/*
 * Lifecycle states of a quick-chat ask, stored by name in its status column.
 */
package io.telrarel.orknux.server.mcp

/**
 * New asks start WAITING, and claim only takes rows still WAITING.
 */
enum class QuickChatAskStatus { WAITING, ANSWERED, FAILED, STOPPED }

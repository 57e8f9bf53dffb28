package io.telrarel.orknux.server.chat

/**
 * The workspace has no agent to chat with yet.
 */
class ChatAgentMissingException : RuntimeException("This workspace has no agent to chat with; add one first")

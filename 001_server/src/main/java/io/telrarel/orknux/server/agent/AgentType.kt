package io.telrarel.orknux.server.agent

/** How an agent thinks; a language model is the one kind there is. */
enum class AgentType { LLM }

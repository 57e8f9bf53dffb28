package io.telrarel.orknux.server.llm

/** What one line of a session's transcript is: said by the person or the agent, a tool call, thinking, a note, or the agent's details. */
enum class LlmSessionEventKind { USER, AGENT, TOOL, THINKING, NOTE, AGENT_DETAILS }

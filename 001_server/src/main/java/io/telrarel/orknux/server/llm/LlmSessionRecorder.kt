package io.telrarel.orknux.server.llm

/** Tools whose answers are kept untrimmed. */
private val UNTRIMMED_ANSWERS = setOf("tool_load", "tool_describe")

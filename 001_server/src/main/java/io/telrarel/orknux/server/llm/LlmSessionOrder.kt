/*
 * Seven sort keys for LLM sessions, from key and creation time to cost.
 */
package io.telrarel.orknux.server.llm

enum class LlmSessionOrder { KEY, CREATED, LAST_EVENT, LINES, SUBAGENTS, TOKENS, COST }

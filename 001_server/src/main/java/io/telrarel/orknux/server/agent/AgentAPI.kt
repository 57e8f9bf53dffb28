package io.telrarel.orknux.server.agent

/**
 * Tool counts are bounded inclusively, from 0 to 1024.
 */
const val MIN_AGENT_TOOLS = 0
const val MAX_AGENT_TOOLS = 1024

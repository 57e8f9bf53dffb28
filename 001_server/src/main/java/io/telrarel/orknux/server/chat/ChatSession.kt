package io.telrarel.orknux.server.chat

/** Marks a chat opened in the shell. */
const val OPENED_IN_SHELL = "SHELL"

/** Marks a chat answered by Claude Code. */
const val ANSWERED_BY_CLAUDE_CODE = "CLAUDE_CODE"

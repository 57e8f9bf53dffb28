package io.telrarel.orknux.server.claude

/** Claude Code is switched off on this server. */
class ClaudeCodeUnavailableException :
    RuntimeException("My Claude Code is switched off on this server.")

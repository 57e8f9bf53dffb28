package io.telrarel.orknux.server.chat

/** Files sent to a chat answered by Claude Code. */
class ChatClaudeCodeFilesException : RuntimeException(
    "Files cannot be sent to your Claude Code from here. Put the file where Claude Code can read " +
        "it on your computer, and tell it where.",
)

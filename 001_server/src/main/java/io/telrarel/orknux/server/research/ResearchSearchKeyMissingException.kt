package io.telrarel.orknux.server.research

/** Web search was asked for, but the workspace's search key is missing or unreadable. */
class ResearchSearchKeyMissingException : RuntimeException(
    "Web search needs this workspace's search key, which is not set or cannot be read; " +
            "set it in Search settings or turn web search off",
)

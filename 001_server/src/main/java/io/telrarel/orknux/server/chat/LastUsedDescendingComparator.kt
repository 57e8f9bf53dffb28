package io.telrarel.orknux.server.chat

import java.util.Comparator

/** Most-recently-used first; a chat with no messages yet falls back to its creation time. */
class LastUsedDescendingComparator : Comparator<ChatSession> {
    /**
     * Arguments are swapped (b before a) so larger timestamps sort first.
     */
    override fun compare(a: ChatSession, b: ChatSession): Int =
        compareValues(b.lastMessageAt ?: b.createdAt, a.lastMessageAt ?: a.createdAt)
}

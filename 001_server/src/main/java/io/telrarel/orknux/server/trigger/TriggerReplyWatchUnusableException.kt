package io.telrarel.orknux.server.trigger

/** A reply trigger watching a conversation it cannot follow. */
class TriggerReplyWatchUnusableException : RuntimeException("That conversation cannot be watched for replies")

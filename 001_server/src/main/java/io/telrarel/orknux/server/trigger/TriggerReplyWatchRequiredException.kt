package io.telrarel.orknux.server.trigger

/** A reply trigger without the conversation it watches. */
class TriggerReplyWatchRequiredException : RuntimeException("A reply trigger names the conversation it watches")

package io.telrarel.orknux.server.trigger

/** A connection trigger names an event its connection does not raise. */
class TriggerActionUnsupportedException : RuntimeException("That connection raises no such event")

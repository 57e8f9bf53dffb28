package io.telrarel.orknux.server.schedule

/** The refusal of a schedule request, with the reason as its message. */
class ScheduleRefused(message: String) : RuntimeException(message)

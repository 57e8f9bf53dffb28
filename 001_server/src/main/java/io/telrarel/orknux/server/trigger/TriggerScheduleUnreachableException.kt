package io.telrarel.orknux.server.trigger

/** A schedule whose cron never comes round. */
class TriggerScheduleUnreachableException : RuntimeException("That schedule never comes round")

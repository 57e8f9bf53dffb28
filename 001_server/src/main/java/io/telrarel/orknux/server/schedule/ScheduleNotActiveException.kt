/*
 * Refuses work on a schedule that has already ended, as a Refusal carrying its id.
 */
package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.graphql.Refusal

class ScheduleNotActiveException(val id: Long) : RuntimeException("Schedule #$id has already ended."), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

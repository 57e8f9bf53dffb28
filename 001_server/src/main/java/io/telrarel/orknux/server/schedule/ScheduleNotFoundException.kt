/*
 * Refuses a request naming a schedule id for which no schedule exists.
 */
package io.telrarel.orknux.server.schedule

import io.telrarel.orknux.server.graphql.Refusal

class ScheduleNotFoundException(val id: Long) : RuntimeException("There is no schedule #$id."), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

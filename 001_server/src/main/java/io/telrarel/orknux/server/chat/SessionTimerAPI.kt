/*
 * Answers a GraphQL query for a session's timers, which are stored as TIMER session events. The
 * session's visibility is checked first, then each event becomes a view with its timestamps
 * rendered as strings.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionEventRepository
import io.telrarel.orknux.server.llm.SessionVisibility
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

@Controller
class SessionTimerAPI(
    private val events: SessionEventRepository,
    private val visibility: SessionVisibility,
) {
    @QueryMapping
    fun sessionTimers(@Argument sessionId: Long): List<SessionTimerView> {
        visibility.requireReadable(sessionId)

        // Returns at most 100 timers, newest first, with id deciding ties on creation time; rangAt
        // stays null while deliveredAt is unset.
        return events
            .findTop100BySessionIdAndKindOrderByCreatedAtDescIdDesc(sessionId, SessionEventKind.TIMER)
            .map { timer ->
                SessionTimerView(
                    id = requireNotNull(timer.id),
                    note = TimerTools.noteOf(timer),
                    createdAt = timer.createdAt.toString(),
                    dueAt = timer.dueAt.toString(),
                    rangAt = timer.deliveredAt?.toString(),
                )
            }
    }
}

package io.telrarel.orknux.server.task

import java.time.Duration

/** What one turn of a task came to. */
sealed interface TaskTurn {
    /** Still at work: the next turn follows at once. */
    data object Working : TaskTurn

    /** Waiting: the next turn comes [after] this long. */
    data class Parked(val after: Duration) : TaskTurn

    /** Ended: no more turns. */
    data object Over : TaskTurn
}

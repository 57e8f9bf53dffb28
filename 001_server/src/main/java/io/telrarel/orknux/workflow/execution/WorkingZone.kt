package io.telrarel.orknux.workflow.execution

import java.time.ZoneId

/** The zone a working day is judged by, which schedules fire in. */
interface WorkingZone {
    /**
     * Both working days and schedule firings are judged in this one zone.
     */
    fun zone(): ZoneId
}

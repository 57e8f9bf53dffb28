package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.workflow.execution.WorkingZone
import java.time.ZoneId
import org.springframework.stereotype.Component

/** The zone a working day is judged by, as the installation settings give it. */
@Component
class InstallationWorkingZone(private val settings: InstallationSettings) : WorkingZone {

    /**
     * The zone is read from the settings on every call, so a changed setting applies without a
     * restart.
     */
    override fun zone(): ZoneId = settings.workingZone()
}

package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.server.attachment.SettingNames
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/** How long a step may run before it is taken as lost: the installation's `workflow.step.timeout.seconds`, 60 to 86400, else 1800. */
@Component
class StepRecovery(private val settings: InstallationSettingRepository) {
    /**
     * A missing setting, a value that is not a whole number, or one outside 60..86400 all give
     * 1800. For example "30" gives 1800, while "120" gives 120.
     */
    fun stepTimeoutSeconds(): Long =
        settings.findByIdOrNull(SettingNames.WORKFLOW_STEP_TIMEOUT_SECONDS)?.value?.toLongOrNull()?.takeIf { it in LEAST..MOST } ?: DEFAULT

    private companion object {
        const val LEAST = 60L
        const val MOST = 86_400L
        const val DEFAULT = 1_800L
    }
}

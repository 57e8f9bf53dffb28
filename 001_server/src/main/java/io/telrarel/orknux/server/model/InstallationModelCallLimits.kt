package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.LlmModel
import io.telrarel.orknux.connector.model.ModelCallLimits
import io.telrarel.orknux.server.attachment.InstallationSettings
import java.time.Duration
import org.springframework.stereotype.Component

/** The installation's safety limits on model calls, edited in its settings. */
@Component
class InstallationModelCallLimits(
    private val settings: InstallationSettings,
) : ModelCallLimits {

    /**
     * Read from settings on every call, so an edited limit applies to the next model call without
     * a restart. A value of 5 gives five minutes.
     */
    override fun answer(): Duration = Duration.ofMinutes(settings.modelAnswerLimitMinutes())
}

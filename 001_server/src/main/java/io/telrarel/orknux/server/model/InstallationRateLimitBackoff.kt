/*
 * Supplies the connector's rate-limit backoff from the installation settings, turning the
 * configured count of seconds into a Duration.
 */
package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.RateLimitBackoff
import io.telrarel.orknux.server.attachment.InstallationSettings
import java.time.Duration
import org.springframework.stereotype.Component

/** The installation's rate-limit backoff, edited in its settings. */
@Component
class InstallationRateLimitBackoff(
    private val settings: InstallationSettings,
) : RateLimitBackoff {

    /**
     * Computed anew from the settings on each call, so nothing is held here.
     */
    override fun unsaid(): Duration = Duration.ofSeconds(settings.rateLimitBackoffSeconds())
}

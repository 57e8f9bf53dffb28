package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.connector.connection.SlackListeningSwitch
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component

/**
 * Whether this installation listens to Slack, as read from its settings.
 */
@Component
class SlackListeningSetting(
    @param:Lazy private val settings: InstallationSettings
) : SlackListeningSwitch {
    /**
     * Reads the setting anew on every call, so a change to it takes effect without a restart; the
     * settings are injected lazily.
     */
    override fun on(): Boolean =
        settings.slackListening()
}

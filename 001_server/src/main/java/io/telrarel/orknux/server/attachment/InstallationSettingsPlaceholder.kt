// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.attachment

import java.time.OffsetDateTime
import org.springframework.stereotype.Service

/** The installation's settings. */
@Service
class InstallationSettings {
    @Volatile private var tracking: Boolean = false

    @Volatile private var trackingChanged: InstallationSetting? = null

    fun modelAnswerLimitMinutes(): Long = 10

    fun rateLimitBackoffSeconds(): Long = 5

    fun usageTracking(): Boolean = tracking

    fun setUsageTracking(enabled: Boolean, by: String) {
        tracking = enabled
        trackingChanged = InstallationSetting(OffsetDateTime.now(), by)
    }

    fun usageTrackingChanged(): InstallationSetting? = trackingChanged

    fun sessionsRemovable(): Boolean = true

    fun sessionValueMaxMb(): Long = 10

    fun sessionStoreMaxKeys(): Long = 200

    fun sessionFlaggingEnabled(): Boolean = false

    fun sessionsActiveWindowSeconds(): Long = 300
}

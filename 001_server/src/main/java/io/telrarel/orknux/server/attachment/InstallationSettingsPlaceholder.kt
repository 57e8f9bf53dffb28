// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.attachment

import org.springframework.stereotype.Service

/** The installation's settings. */
@Service
class InstallationSettings {
    fun modelAnswerLimitMinutes(): Long = 10

    fun rateLimitBackoffSeconds(): Long = 5
}

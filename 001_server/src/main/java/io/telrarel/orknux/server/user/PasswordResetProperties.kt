package io.telrarel.orknux.server.user

import io.telrarel.orknux.server.security.SignInThrottleProperties
import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * An unset expiry means one hour, and an unset throttle allows three failures.
 */
@ConfigurationProperties(prefix = "orknux.security.password-reset")
data class PasswordResetProperties(

    /** How long a link stays good. */
    val expiry: Duration = Duration.ofHours(1),

    /** Limits how often a reset may be attempted. */
    val throttle: SignInThrottleProperties = SignInThrottleProperties(perUsername = 3),
)

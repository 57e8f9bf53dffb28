package io.telrarel.orknux.server.security

import java.time.Duration

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * How often a sign-in may be tried before Orknux inserts increasing pauses.
 */
@ConfigurationProperties(prefix = "orknux.security.sign-in")
data class SignInThrottleProperties(
    val perUsername: Int = 5,
    val perAddress: Int = 20,
    val firstWait: Duration = Duration.ofSeconds(2),
    val longestWait: Duration = Duration.ofMinutes(5),
    val forgetAfter: Duration = Duration.ofMinutes(15),
)

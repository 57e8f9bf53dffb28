package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.client.ClientPairRestAPI
import io.telrarel.orknux.server.user.TokenAuthenticationFilter
import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.context.SecurityContextHolderFilter

/** The sign-in path. */
const val LOGIN_PATH = "/api/session"

/** What the sign-in offers. */
const val AUTH_METHOD_PATH = "/api/auth/method"

/** The client-compatibility check. */
const val CLIENT_COMPATIBILITY_PATH = "/api/client/compatibility"

/** The forgotten-password path. */
const val PASSWORD_RESET_PATH = "/api/password-reset"

/** The inbound path for connector webhooks. */
const val WEBHOOK_PATH = "/api/webhooks"

/** Prometheus's scrape path. */
const val PROMETHEUS_PATH = "/actuator/prometheus"

/**
 * Who gets in, and how. Sign-in itself is SessionAPI's (passwords), the providers' (OIDC, GitHub,
 * see [SignInProviders]) and [TokenAuthenticationFilter]'s (tokens and client credentials); this
 * chain places them, lets the sign-in paths through and answers 401 to everybody else who is not
 * signed in. CSRF tokens are replaced by [CrossSiteRequestGuard]. Under NONE, only the person at
 * the desktop app's own computer gets in ([DesktopSignIn]).
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SecurityProperties::class, WebProperties::class, SignInThrottleProperties::class)
class SecurityConfig {

    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        properties: SecurityProperties,
        web: WebProperties,
        tokens: TokenAuthenticationFilter,
        desktop: DesktopMode,
        providers: ObjectProvider<SignInProviders>,
    ): SecurityFilterChain {
        http
            .csrf { it.disable() }
            .httpBasic { it.disable() }
            .formLogin { it.disable() }
            .logout { it.disable() }
            .anonymous { it.disable() }
            .exceptionHandling { it.authenticationEntryPoint(HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)) }
            .authorizeHttpRequests {
                it.requestMatchers(HttpMethod.POST, LOGIN_PATH).permitAll()
                it.requestMatchers(HttpMethod.DELETE, LOGIN_PATH).permitAll()
                it.requestMatchers(
                    AUTH_METHOD_PATH, CLIENT_COMPATIBILITY_PATH, PASSWORD_RESET_PATH, "$PASSWORD_RESET_PATH/**",
                    "$WEBHOOK_PATH/**", ClientPairRestAPI.PAIR_PATH, "/oauth2/**", "/login/oauth2/**", "/error",
                ).permitAll()
                it.anyRequest().authenticated()
            }
            .addFilterAfter(CrossSiteRequestGuard(web), SecurityContextHolderFilter::class.java)
            .addFilterAfter(tokens, CrossSiteRequestGuard::class.java)
        if (properties.authMethod == AuthMethod.NONE) {
            http.addFilterAfter(DesktopSignIn(desktop, properties), TokenAuthenticationFilter::class.java)
        }
        providers.ifAvailable?.signIn(http)
        return http.build()
    }

    /** The token filter runs inside the chain above, so it must not also run as a plain servlet filter. */
    @Bean
    fun tokenFilterOutsideTheChain(tokens: TokenAuthenticationFilter) =
        FilterRegistrationBean(tokens).apply { isEnabled = false }

    @Bean
    fun passwordEncoder(): PasswordEncoder = PasswordEncoderFactories.createDelegatingPasswordEncoder()

    /** The throttle of sign-in and pairing; password reset has its own. */
    @Bean
    @Primary
    fun signInThrottle(properties: SignInThrottleProperties) = SignInThrottle(properties)
}

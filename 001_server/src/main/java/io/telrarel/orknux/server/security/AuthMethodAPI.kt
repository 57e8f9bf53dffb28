package io.telrarel.orknux.server.security

import org.springframework.beans.factory.ObjectProvider
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

const val INTERNAL_DISPLAY_NAME = "an account on this installation"

const val NONE_DISPLAY_NAME = "no sign-in at all"

/**
 * Must match the path segment after the authorization prefix below.
 */
const val OIDC_REGISTRATION_ID = "orknux"

/** The authorize URL the login screen points at for the OIDC registration. */
const val OIDC_AUTHORIZE_PATH = "/oauth2/authorization/orknux"

/** What the login screen says for a directory sign-in. */
const val LDAP_DISPLAY_NAME = "your directory account"

/**
 * Tells the login screen (and Orknux Shell) how this installation signs people in, and where the
 * button of a provider's sign-in leads; a configured method that cannot work yet says why.
 */
@RestController
class AuthMethodAPI(
    private val properties: SecurityProperties,
    private val desktop: DesktopMode,
    private val registrations: ObjectProvider<ClientRegistrationRepository>,
) {

    @GetMapping(AUTH_METHOD_PATH)
    fun method(): AuthMethodView = when (properties.authMethod) {
        AuthMethod.LDAP -> AuthMethodView(AuthMethod.LDAP.name, LDAP_DISPLAY_NAME, null)
        AuthMethod.INTERNAL -> AuthMethodView(AuthMethod.INTERNAL.name, INTERNAL_DISPLAY_NAME, null)
        AuthMethod.OIDC -> AuthMethodView(
            AuthMethod.OIDC.name, properties.oidc.displayName, OIDC_AUTHORIZE_PATH,
            notLive(OIDC_REGISTRATION_ID, "ORKNUX_OIDC_ISSUER, ORKNUX_OIDC_CLIENT_ID and ORKNUX_OIDC_CLIENT_SECRET"),
        )
        AuthMethod.GITHUB -> AuthMethodView(
            AuthMethod.GITHUB.name, properties.github.displayName, GITHUB_AUTHORIZE_PATH,
            notLive(GITHUB_REGISTRATION_ID, "ORKNUX_GITHUB_CLIENT_ID and ORKNUX_GITHUB_CLIENT_SECRET"),
        )
        AuthMethod.NONE -> AuthMethodView(
            AuthMethod.NONE.name, NONE_DISPLAY_NAME, null,
            if (desktop.localOnly) null
            else "Nobody can sign in: no sign-in is set, and this server is not the desktop app on this computer alone.",
        )
    }

    /** Why the provider's sign-in cannot work yet, or null when it can. */
    private fun notLive(registration: String, settings: String): String? {
        val found = runCatching { registrations.ifAvailable?.findByRegistrationId(registration) }
        return when {
            found.isFailure -> "Sign-in is set up, but the provider does not answer: ${found.exceptionOrNull()?.message}"
            found.getOrNull() == null -> "Sign-in is not set up yet: set $settings."
            else -> null
        }
    }
}

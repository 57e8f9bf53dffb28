package io.telrarel.orknux.server.security

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService
import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.oauth2.client.registration.ClientRegistrations
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser
import org.springframework.security.oauth2.core.oidc.user.OidcUser

/**
 * Sign-in through an OpenID Connect provider (`orknux.security.auth-method=OIDC`). The provider is
 * found from its issuer when somebody first signs in, not at start, so a provider that is down
 * does not stop the server. The [OidcProperties.rolesClaim] groups become `ROLE_<GROUP>`
 * authorities, as the directory's would; the [OidcProperties.usernameClaim] is the username.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = ["orknux.security.auth-method"], havingValue = "OIDC")
class OidcSecurityConfig {

    @Bean
    fun oidcRegistrations(properties: SecurityProperties): ClientRegistrationRepository {
        val oidc = properties.oidc
        // Discovery runs on first use. If it throws, lazy caches nothing, so the next sign-in
        // tries again.
        val registration: ClientRegistration by lazy {
            ClientRegistrations.fromIssuerLocation(oidc.issuer)
                .registrationId(OIDC_REGISTRATION_ID)
                .clientId(oidc.clientId)
                .clientSecret(oidc.clientSecret)
                .scope(oidc.scopes)
                .userNameAttributeName(oidc.usernameClaim)
                .build()
        }
        // Any other id, or a blank issuer or client id, gives no registration, and the lazy
        // discovery never runs.
        return ClientRegistrationRepository { id ->
            if (id != OIDC_REGISTRATION_ID || oidc.issuer.isBlank() || oidc.clientId.isBlank()) null else registration
        }
    }

    @Bean
    fun oidcSignIn(
        registrations: ClientRegistrationRepository,
        properties: SecurityProperties,
        transport: OidcTransport,
        address: InstallationAddress,
    ) = SignInProviders { http ->
        http.oauth2Login { login ->
            login.clientRegistrationRepository(registrations)
            // The token exchange goes through OidcTransport's client rather than a default one.
            login.tokenEndpoint { it.accessTokenResponseClient(RestClientAuthorizationCodeTokenResponseClient().apply { setRestClient(transport.restClient()) }) }
            login.userInfoEndpoint { it.oidcUserService(users(properties.oidc, transport)) }
            // After sign-in the browser always goes to the installation's root, whatever page it
            // first asked for.
            login.successHandler { _, response, _ -> response.sendRedirect(address.base() + "/") }
        }
    }

    private fun users(oidc: OidcProperties, transport: OidcTransport): OAuth2UserService<OidcUserRequest, OidcUser> {
        val loader = OidcUserService().apply {
            // User info is fetched through the same transport as the token.
            setOauth2UserService(DefaultOAuth2UserService().apply { setRestOperations(transport.restOperations()) })
        }
        return OAuth2UserService { request ->
            val loaded = loader.loadUser(request)
            // A missing or non-collection claim gives no groups. A claim value of "editors"
            // becomes ROLE_EDITORS.
            val groups = (loaded.claims[oidc.rolesClaim] as? Collection<*>).orEmpty()
                .map { SimpleGrantedAuthority("ROLE_" + it.toString().uppercase()) }
            // Falls back to "sub" when the token lacks the configured claim, since DefaultOidcUser
            // refuses a name attribute it cannot find.
            val name = oidc.usernameClaim.takeIf { loaded.claims.containsKey(it) } ?: "sub"
            // The provider's own authorities are kept and the groups are added to them.
            DefaultOidcUser(loaded.authorities + groups, loaded.idToken, loaded.userInfo, name)
        }
    }
}

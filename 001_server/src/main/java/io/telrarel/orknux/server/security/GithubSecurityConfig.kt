/*
 * Builds GitHub sign-in when the auth method is GITHUB. The repository bean makes one client
 * registration from the GitHub settings, pointing at the configured web host and its API URL. The
 * sign-in bean plugs that registration into OAuth2 login, with the token exchange and the
 * user-info call going through OidcTransport. The user service loads the profile, asks GitHub
 * about organisation membership through ProxyRouter, turns away accounts outside the allowed set,
 * and adds the administrator and organisation roles. After a successful sign-in the browser goes
 * to the installation's base address.
 */
package io.telrarel.orknux.server.security

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService
import org.springframework.security.oauth2.core.OAuth2AuthenticationException
import org.springframework.security.oauth2.core.OAuth2Error
import org.springframework.security.oauth2.core.user.DefaultOAuth2User
import org.springframework.security.oauth2.core.user.OAuth2User

const val GITHUB_REGISTRATION_ID = "github"
/**
 * Resolves to "/oauth2/authorization/github", the path under Spring Security's default
 * authorization base at which login for this registration starts.
 */
const val GITHUB_AUTHORIZE_PATH = "/oauth2/authorization/$GITHUB_REGISTRATION_ID"

/**
 * Sign-in with GitHub (`orknux.security.auth-method=GITHUB`): who may come in is decided by
 * membership of [GithubProperties.organisation] or [GithubProperties.allowedLogins] (with neither
 * set, anybody with a GitHub account); [GithubProperties.administrators] administer. Members of
 * the organisation carry `ROLE_<ORGANISATION>`.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = ["orknux.security.auth-method"], havingValue = "GITHUB")
class GithubSecurityConfig {

    @Bean
    fun githubRegistrations(properties: SecurityProperties): ClientRegistrationRepository {
        val github = properties.github
        // Trailing slashes are dropped so the endpoint URLs below never contain "//".
        val web = github.url.trimEnd('/')
        val registration = CommonOAuth2Provider.GITHUB.getBuilder(GITHUB_REGISTRATION_ID)
            .clientId(github.clientId)
            .clientSecret(github.clientSecret)
            .scope(github.scopes)
            .authorizationUri("$web/login/oauth/authorize")
            .tokenUri("$web/login/oauth/access_token")
            .userInfoUri("${github.apiUrl}/user")
            .userNameAttributeName("login")
            .build()
        // Answers only for the id "github", and only while a client id is configured; otherwise it
        // returns null, so the registration counts as unknown.
        return ClientRegistrationRepository { id -> registration.takeIf { id == GITHUB_REGISTRATION_ID && github.clientId.isNotBlank() } }
    }

    @Bean
    fun githubSignIn(
        registrations: ClientRegistrationRepository,
        properties: SecurityProperties,
        transport: OidcTransport,
        proxies: ProxyRouter,
        address: InstallationAddress,
    ) = SignInProviders { http ->
        http.oauth2Login { login ->
            login.clientRegistrationRepository(registrations)
            login.tokenEndpoint { it.accessTokenResponseClient(RestClientAuthorizationCodeTokenResponseClient().apply { setRestClient(transport.restClient()) }) }
            login.userInfoEndpoint { it.userService(users(properties, transport, proxies)) }
            // Always sends the user to the base address plus "/", not to any page saved before the
            // sign-in.
            login.successHandler { _, response, _ -> response.sendRedirect(address.base() + "/") }
        }
    }

    private fun users(properties: SecurityProperties, transport: OidcTransport, proxies: ProxyRouter): OAuth2UserService<OAuth2UserRequest, OAuth2User> {
        val github = properties.github
        val loader = DefaultOAuth2UserService().apply { setRestOperations(transport.restOperations()) }
        return OAuth2UserService { request ->
            val loaded = loader.loadUser(request)
            // Here the name is the "login" attribute, because the registration names "login" as
            // its user-name attribute.
            val login = loaded.name
            // The && short-circuits, so no membership request is made when no organisation is set.
            val member = github.organisation.isNotBlank() &&
                memberOf(proxies, github, login, request.accessToken.tokenValue)
            val open = github.organisation.isBlank() && github.allowedLogins.isEmpty()
            // With organisation blank and allowedLogins ["Octo"], login "octo" is neither open nor
            // a member but matches ignoring case, so it is admitted.
            if (!open && !member && github.allowedLogins.none { it.equals(login, ignoreCase = true) }) {
                throw OAuth2AuthenticationException(
                    OAuth2Error("access_denied", "$login is not one of the GitHub accounts that may sign in here", null),
                )
            }
            // Each takeIf yields null when its condition fails, and listOfNotNull drops it. For
            // example, a member of organisation "acme" gets ROLE_ACME.
            val extra = listOfNotNull(
                SimpleGrantedAuthority(properties.adminRole).takeIf { github.administrators.any { it.equals(login, ignoreCase = true) } },
                SimpleGrantedAuthority("ROLE_" + github.organisation.uppercase()).takeIf { member },
            )
            DefaultOAuth2User(loaded.authorities + extra, loaded.attributes, "login")
        }
    }

    /** Whether GitHub says [login] is a member of the organisation: 204 to the person's own token. */
    private fun memberOf(proxies: ProxyRouter, github: GithubProperties, login: String, token: String): Boolean {
        val request = HttpRequest.newBuilder(URI("${github.apiUrl}/orgs/${github.organisation}/members/$login"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .timeout(Duration.ofSeconds(20))
            .GET().build()
        // The request passes through proxies.authorized before being sent. The body is discarded,
        // and any status other than 204 counts as not a member.
        return proxies.client().send(proxies.authorized(request), HttpResponse.BodyHandlers.discarding()).statusCode() == 204
    }
}

package io.telrarel.orknux.server.security

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * How this installation authenticates people.
 */
@ConfigurationProperties(prefix = "orknux.security")
data class SecurityProperties(
    val authMethod: AuthMethod = AuthMethod.LDAP,

    /** The one role that administers this Orknux instance. */
    val adminRole: String = "ROLE_ADMINS",

    /** IdP group name -> Orknux role. Keys are as the identity provider sends them, e.g. **CORP\\DEVOPS**. */
    val roleMapping: Map<String, String> = emptyMap(),

    val oidc: OidcProperties = OidcProperties(),

    val github: GithubProperties = GithubProperties()
)

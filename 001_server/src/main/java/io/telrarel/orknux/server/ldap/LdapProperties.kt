package io.telrarel.orknux.server.ldap

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Where people and their groups are found in the directory. The connection itself (urls, base,
 * bind account) is Spring Boot's `spring.ldap.*`; the search bases here are relative to its base.
 */
@ConfigurationProperties(prefix = "orknux.ldap")
data class LdapProperties(
    val userSearchBase: String = "ou=people",
    /** `{0}` is the name typed at sign-in. */
    val userSearchFilter: String = "(uid={0})",
    val groupSearchBase: String = "ou=groups",
    /** `{0}` is the person's DN, `{1}` their name. */
    val groupSearchFilter: String = "(member={0})",
    /** Also find groups below the group search base, not only directly in it. */
    val groupSearchSubtree: Boolean = false,
)

/*
 * Builds the directory sign-in chain from Spring Boot's LDAP connection details and two property
 * sets, Boot's own and this package's LdapProperties. Spring injects the context source into the
 * authorities populator and the authentication manager, so all three share one directory
 * connection setup. The manager finds the user, binds as them, and loads groups through the
 * populator. Sign-in outcomes are then published as application events.
 */
package io.telrarel.orknux.server.ldap

import kotlin.collections.emptyList
import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.ldap.autoconfigure.LdapConnectionDetails
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.ldap.core.support.BaseLdapPathContextSource
import org.springframework.ldap.core.support.DirContextAuthenticationStrategy
import org.springframework.ldap.core.support.LdapContextSource
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher
import org.springframework.security.authentication.ProviderManager
import org.springframework.security.config.ldap.LdapBindAuthenticationManagerFactory
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator
import org.springframework.security.ldap.userdetails.InetOrgPersonContextMapper
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator

/**
 * Checks a name against the configured directory.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(LdapProperties::class)
class LdapAuthenticationConfig {
    /**
     * The strategy is applied only when exactly one DirContextAuthenticationStrategy bean exists.
     * Each nullable value below is set only when present, so LdapContextSource keeps its defaults
     * otherwise.
     */
    @Bean
    fun ldapContextSource(
        connection: LdapConnectionDetails,
        boot: org.springframework.boot.ldap.autoconfigure.LdapProperties,
        strategy: ObjectProvider<DirContextAuthenticationStrategy>
    ): LdapContextSource = LdapContextSource().also { source ->
        strategy.ifUnique { source.setAuthenticationStrategy(it) }
        connection.username?.let(source::setUserDn)
        connection.password?.let(source::setPassword)
        boot.anonymousReadOnly?.let(source::setAnonymousReadOnly)
        // The enum name is lowercased for JNDI, so FOLLOW becomes "follow".
        boot.referral?.let { source.setReferral(it.name.lowercase()) }
        connection.base?.let(source::setBase)
        connection.getUrls()?.let(source::setUrls)
        // Missing URLs become an empty list, so wantedFor always gets a list.
        val urls = connection.getUrls()?.toList() ?: emptyList()
        // Adding the socket-factory entry builds a new map, so Boot's baseEnvironment is left
        // unchanged. JNDI creates the factory from its class name, so TrustedLdapSockets must
        // already have handed it the trust store.
        source.setBaseEnvironmentProperties(
            if (TrustedLdapSocketFactory.wantedFor(urls))
                boot.baseEnvironment + ("java.naming.ldap.factory.socket" to TrustedLdapSocketFactory::class.java.name)
            else boot.baseEnvironment
        )
    }

    @Bean
    fun ldapAuthoritiesPopulator(
        contextSource: BaseLdapPathContextSource,
        properties: LdapProperties
    ): LdapAuthoritiesPopulator = DefaultLdapAuthoritiesPopulator(contextSource, properties.groupSearchBase).apply {
        setGroupSearchFilter(properties.groupSearchFilter)
        // When true, groups are searched in the whole subtree below groupSearchBase, not just one
        // level.
        setSearchSubtree(properties.groupSearchSubtree)
    }

    @Bean
    fun authenticationManager(
        contextSource: BaseLdapPathContextSource,
        authoritiesPopulator: LdapAuthoritiesPopulator,
        properties: LdapProperties,
        events: ApplicationEventPublisher
    ): AuthenticationManager {
        // The factory searches for the user under userSearchBase with userSearchFilter, then binds
        // as the entry it found.
        val factory = LdapBindAuthenticationManagerFactory(contextSource).apply {
            setUserSearchBase(properties.userSearchBase)
            setUserSearchFilter(properties.userSearchFilter)
            setLdapAuthoritiesPopulator(authoritiesPopulator)
            setUserDetailsContextMapper(InetOrgPersonContextMapper())
        }
        // If the check below fails, an IllegalStateException stops the context from starting.
        val manager = factory.createAuthenticationManager()
        // Only a ProviderManager lets an event publisher be set on it.
        check(manager is ProviderManager) {
            "LdapBindAuthenticationManagerFactory no longer builds a ProviderManager, so a sign-in against " +
                "the directory can no longer be published. See UserDetection."
        }
        // Sign-ins against the directory are published as application events.
        manager.setAuthenticationEventPublisher(DefaultAuthenticationEventPublisher(events))
        return manager
    }
}

package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.database.isSqlite
import io.telrarel.orknux.server.database.jdbcUrlOf
import javax.sql.DataSource
import org.springframework.boot.web.server.autoconfigure.ServerProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.session.config.SessionRepositoryCustomizer
import org.springframework.session.jdbc.JdbcIndexedSessionRepository
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession
import org.springframework.session.web.http.CookieSerializer
import org.springframework.session.web.http.DefaultCookieSerializer
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionOperations
import org.springframework.transaction.support.TransactionTemplate

/**
 * Keeps HTTP sessions in the database through Spring Session JDBC, with
 * expired ones cleaned up every 30 minutes.
 */
@Configuration(proxyBeanMethods = false)
@EnableJdbcHttpSession(cleanupCron = "0 */30 * * * *")
class SessionStoreConfig {

    /**
     * The session cookie, configured from `server.servlet.session.cookie`
     * (same-site and http-only) and from the web properties' secure setting.
     */
    @Bean
    fun sessionCookie(
        server: ServerProperties,
        web: WebProperties
    ): CookieSerializer {
        // Spring Session writes its own cookie, so Boot's server.servlet.session.cookie settings
        // are carried over by hand.
        val serializer = DefaultCookieSerializer()
        val inherited = server.servlet.session.cookie

        // Only settings given in server.servlet.session.cookie are copied; unset ones keep
        // DefaultCookieSerializer's defaults.
        inherited.sameSite?.let { serializer.setSameSite(it.attributeValue()) }
        inherited.httpOnly?.let { serializer.setUseHttpOnlyCookie(it) }
        // `true` or `false` forces the Secure flag; anything else leaves the
        // serializer's default.
        when (web.sessionCookieSecure.trim().lowercase()) {
            "true" -> serializer.setUseSecureCookie(true)
            "false" -> serializer.setUseSecureCookie(false)
        }

        return serializer
    }

    /**
     * Spring Session keeps its own max-inactive-interval; carry
     * `server.servlet.session.timeout` across to it.
     */
    @Bean
    fun sessionTimeout(
        server: ServerProperties
    ) = SessionRepositoryCustomizer<JdbcIndexedSessionRepository> { repository ->
        server.servlet.session.timeout?.let { repository.setDefaultMaxInactiveInterval(it) }
    }

    /**
     * The transactions Spring Session writes in, chosen by the database:
     * SQLite joins any transaction already open, others get a new one.
     */
    @Bean
    fun springSessionTransactionOperations(
        dataSource: DataSource,
        transactions: PlatformTransactionManager
    ): TransactionOperations {
        val operations = TransactionTemplate(transactions)
        // SQLite allows one writer at a time, so a separate transaction beside the request's could
        // wait on that request's own lock.
        operations.propagationBehavior = if (isSqlite(jdbcUrlOf(dataSource))) {
            // Join the request's transaction rather than open a second one alongside it.
            TransactionDefinition.PROPAGATION_REQUIRED
        } else {
            // Session writes run in a transaction of their own.
            TransactionDefinition.PROPAGATION_REQUIRES_NEW
        }
        return operations
    }
}

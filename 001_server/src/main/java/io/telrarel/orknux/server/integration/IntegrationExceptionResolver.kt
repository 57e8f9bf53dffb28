/*
 * Turns exceptions thrown by connection, MCP server, proxy rule and certificate handling into
 * GraphQL errors. Invalid, taken or unconfigured input and a non-Slack connection become
 * BAD_REQUEST, absent records become NOT_FOUND, and the error itself is built by refused.
 */
package io.telrarel.orknux.server.integration

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.connector.connection.ConnectionNameInvalidException
import io.telrarel.orknux.connector.connection.ConnectionNameTakenException
import io.telrarel.orknux.connector.connection.ConnectionNotConfiguredException
import io.telrarel.orknux.connector.connection.ConnectionPluginTypeInvalidException
import io.telrarel.orknux.connector.connection.ConnectionUrlInvalidException
import io.telrarel.orknux.connector.connection.McpServerAddressInvalidException
import io.telrarel.orknux.connector.connection.McpServerNameInvalidException
import io.telrarel.orknux.connector.connection.McpServerNameTakenException
import io.telrarel.orknux.connector.proxy.CertificateInvalidException
import io.telrarel.orknux.connector.proxy.ProxyRuleNameInvalidException
import io.telrarel.orknux.connector.proxy.ProxyRuleNameTakenException
import io.telrarel.orknux.connector.proxy.ProxyRuleNotFoundException
import io.telrarel.orknux.connector.proxy.ProxyRulePatternInvalidException
import io.telrarel.orknux.connector.proxy.ProxyRuleProxyInvalidException
import io.telrarel.orknux.connector.proxy.TrustedCertificateNotFoundException
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

@Component
class IntegrationExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Spring calls this for each exception a data fetcher throws; returning null leaves the
     * exception to other resolvers, so anything not listed here passes through untouched.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? {
        // Both ConnectionNotFoundException classes appear, the one in this package thrown by the
        // controller's Slack lookup and the connector's own, as do both McpServerNotFoundException
        // names; the else branch returns from the function, so refused runs only for a matched
        // type.
        val errorType = when (exception) {
            is ConnectionNameTakenException, is ConnectionNameInvalidException,
            is ConnectionPluginTypeInvalidException, is ConnectionUrlInvalidException,
            is ConnectionNotConfiguredException, is ConnectionNotSlackException,
            is McpServerNameTakenException, is McpServerNameInvalidException,
            is McpServerAddressInvalidException, is ProxyRuleNameTakenException,
            is ProxyRuleNameInvalidException, is ProxyRulePatternInvalidException,
            is ProxyRuleProxyInvalidException, is CertificateInvalidException -> ErrorType.BAD_REQUEST
            is ConnectionNotFoundException, is McpServerNotFoundException,
            is io.telrarel.orknux.connector.connection.ConnectionNotFoundException,
            is io.telrarel.orknux.connector.connection.McpServerNotFoundException,
            is ProxyRuleNotFoundException, is TrustedCertificateNotFoundException -> ErrorType.NOT_FOUND
            else -> return null
        }
        // For example, a ProxyRuleNotFoundException arrives here with NOT_FOUND and a
        // CertificateInvalidException with BAD_REQUEST.
        return refused(exception, errorType, environment)
    }
}

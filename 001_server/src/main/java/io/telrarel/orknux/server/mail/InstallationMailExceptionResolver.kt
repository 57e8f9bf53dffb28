package io.telrarel.orknux.server.mail

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Maps mail-settings failures to client-safe GraphQL errors. The messages quote what the
 * administrator typed — a wrong host, a port out of range — or say that no recipient was found.
 */
@Component
class InstallationMailExceptionResolver : DataFetcherExceptionResolverAdapter() {
    /**
     * Only these mail exceptions become BAD_REQUEST refusals; returning null leaves every other
     * exception to the next resolver.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        when (exception) {
            is InstallationMailIncompleteException,
            is InstallationMailHostInvalidException,
            is InstallationMailPortInvalidException,
            is InstallationMailRecipientMissingException,
                -> refused(exception, ErrorType.BAD_REQUEST, environment)
            else -> null
        }
}

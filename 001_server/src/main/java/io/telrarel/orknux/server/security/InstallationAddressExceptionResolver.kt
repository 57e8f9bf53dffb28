/*
 * Maps an InstallationAddressInvalidException thrown by a GraphQL data fetcher to a BAD_REQUEST
 * error built by refused.
 */
package io.telrarel.orknux.server.security

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment
import io.telrarel.orknux.server.graphql.refused
import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

@Component
class InstallationAddressExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null for any other exception leaves it unresolved here, so other resolvers can
     * handle it.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        when (exception) {
            is InstallationAddressInvalidException -> refused(exception, ErrorType.BAD_REQUEST, environment)
            else -> null
        }
}

package io.telrarel.orknux.server.client

import graphql.GraphQLError
import graphql.schema.DataFetchingEnvironment

import io.telrarel.orknux.server.graphql.refused

import org.springframework.graphql.execution.DataFetcherExceptionResolverAdapter
import org.springframework.graphql.execution.ErrorType
import org.springframework.stereotype.Component

/**
 * Surfaces the pairing domain exceptions as user-facing GraphQL errors via [refused]:
 * [ClientNotFoundException] as `NOT_FOUND` and [ClientPairingCodeInvalidException] as
 * `BAD_REQUEST`. Any other exception is left to other resolvers.
 */
@Component
class ClientPairingExceptionResolver : DataFetcherExceptionResolverAdapter() {

    /**
     * Returning null for any other exception passes it on to the next resolver instead of
     * producing an error here. Both pairing cases map to a user-facing refusal, which differs only
     * in error type, so the client sees the exception's own message.
     */
    override fun resolveToSingleError(exception: Throwable, environment: DataFetchingEnvironment): GraphQLError? =
        when (exception) {
            is ClientNotFoundException -> refused(exception, ErrorType.NOT_FOUND, environment)
            is ClientPairingCodeInvalidException -> refused(exception, ErrorType.BAD_REQUEST, environment)
            else -> null
        }
}
